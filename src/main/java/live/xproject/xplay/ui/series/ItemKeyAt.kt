package live.xproject.xplay.ui.series

// Maps a list index to the key the given key function yields for that item.
private fun itemKeyAt(key: (Any?) -> Any?, items: List<Any>): (Int) -> Any? = { index -> key(items[index]) }
