package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.ContinueItem

// Maps a list index to the key of the item at that index.
internal class ContinueItemKey(
    private val key: (ContinueItem) -> Any,
    private val items: List<ContinueItem>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any {
        return this@ContinueItemKey.key.invoke(
            this@ContinueItemKey.items[index]
        )
    }
}
