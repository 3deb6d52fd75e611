package live.xproject.xplay.ui.series

// Maps a list index to the content type the given function yields for that item.
private fun itemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any>): (Int) -> Any? =
    { index -> contentType(items[index]) }
