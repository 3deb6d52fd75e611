package live.xproject.xplay.ui.search

internal class LiveContentTypeItems(
    private val contentType: (live.xproject.xplay.data.model.LiveStream) -> Any?,
    private val items: List<live.xproject.xplay.data.model.LiveStream>,
) : (Int) -> Any? {
    /**
     * Looks up the content type by list position; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
