package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.LiveStream

// Maps a guide item index to the key of the item at that index.
class EpgGuideItemsKeyLookup(
    val key: (LiveStream) -> Any,
    val items: List<LiveStream>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException from get.
        return key(items.get(index))
    }
}
