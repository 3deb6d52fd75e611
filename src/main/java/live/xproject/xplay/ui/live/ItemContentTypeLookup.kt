/*
 * Maps a list index to the content type of that item.
 */
package live.xproject.xplay.ui.live

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
