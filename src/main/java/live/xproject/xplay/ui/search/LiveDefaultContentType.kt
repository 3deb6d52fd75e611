package live.xproject.xplay.ui.search

/**
 * Always returns null, so all live rows share one content type.
 */
internal object LiveDefaultContentType : (live.xproject.xplay.data.model.LiveStream) -> Nothing? {
    override fun invoke(item: live.xproject.xplay.data.model.LiveStream): Nothing? = null
}
