/*
 * Maps a list index to the content type of that movie; bad indexes throw.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.VodStream

internal class VodContentTypeItems(
    private val contentType: (VodStream) -> Any?,
    private val items: List<VodStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
