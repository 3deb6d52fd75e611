package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.ContinueItem

// Maps a list index to the content type of the item at that index.
internal class ContinueContentType(
    private val contentType: (ContinueItem) -> Any?,
    private val items: List<ContinueItem>,
) : Function1<Int, Any?> {
    /**
     * Returns whatever contentType gives, null included. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return this@ContinueContentType.contentType.invoke(
            this@ContinueContentType.items[index]
        )
    }
}
