package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem

// Maps a list index to the content type of the item at that index.
private class PosterRowContentTypeMapper(
    private val contentType: (FavItem) -> Any?,
    private val items: List<FavItem>,
) {
    /**
     * index must lie within items, or this throws.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
