package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem

// Maps a list index to the key of the item at that index.
internal class FavoriteItemKey(
    private val key: (FavItem) -> Any,
    private val items: List<FavItem>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any {
        return this@FavoriteItemKey.key.invoke(
            this@FavoriteItemKey.items[index]
        )
    }
}
