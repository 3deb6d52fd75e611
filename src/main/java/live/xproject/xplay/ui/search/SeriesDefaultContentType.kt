package live.xproject.xplay.ui.search

/**
 * Always returns null, so all series rows share one content type.
 */
internal object SeriesDefaultContentType : (live.xproject.xplay.data.model.SeriesStream) -> Nothing? {
    override fun invoke(item: live.xproject.xplay.data.model.SeriesStream): Nothing? = null
}
