package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem

// Maps a list index to the key of the item at that index.
private class PosterRowKeyMapper(
    private val key: (FavItem) -> Any,
    private val items: List<FavItem>,
) {
    /**
     * index must lie within items, or this throws.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}
