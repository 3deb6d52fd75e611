/*
 * Maps a list index to the content type of that live stream; bad indexes throw.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.LiveStream

internal class LiveContentTypeItems(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
