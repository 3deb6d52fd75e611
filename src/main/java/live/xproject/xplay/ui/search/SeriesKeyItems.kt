package live.xproject.xplay.ui.search

internal class SeriesKeyItems(
    private val key: (live.xproject.xplay.data.model.SeriesStream) -> Any,
    private val items: List<live.xproject.xplay.data.model.SeriesStream>,
) : (Int) -> Any {
    /**
     * Looks up the key by list position; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
