package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem

// Click handler of a poster: opens the item by its id.
private class PosterClickAction(
    private val onOpen: (Int) -> Unit,
    private val f: FavItem,
) {
    /**
     * f.id is read only when the click fires.
     */
    operator fun invoke() = onOpen(f.id)
}
