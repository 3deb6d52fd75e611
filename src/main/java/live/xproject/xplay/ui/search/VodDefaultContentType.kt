package live.xproject.xplay.ui.search

/**
 * Always returns null, so all VOD rows share one content type.
 */
internal object VodDefaultContentType : (live.xproject.xplay.data.model.VodStream) -> Nothing? {
    override fun invoke(item: live.xproject.xplay.data.model.VodStream): Nothing? = null
}
