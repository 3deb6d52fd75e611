package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem

// Maps a list index to the content type of the item at that index.
internal class FavoriteContentType(
    private val contentType: (FavItem) -> Any?,
    private val items: List<FavItem>,
) : Function1<Int, Any?> {
    /**
     * Returns whatever contentType gives, null included. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return this@FavoriteContentType.contentType.invoke(
            this@FavoriteContentType.items[index]
        )
    }
}
