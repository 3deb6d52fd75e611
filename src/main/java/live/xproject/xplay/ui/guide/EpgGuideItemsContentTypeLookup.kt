package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.LiveStream

// Maps a guide item index to the content type of the item at that index.
class EpgGuideItemsContentTypeLookup(
    val contentType: (LiveStream) -> Any?,
    val items: List<LiveStream>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The result may be null; an out-of-range index throws from get.
        return contentType(items.get(index))
    }
}
