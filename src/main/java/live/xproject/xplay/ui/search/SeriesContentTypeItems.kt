/*
 * Maps a list index to the content type of that series; bad indexes throw.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.SeriesStream

internal class SeriesContentTypeItems(
    private val contentType: (SeriesStream) -> Any?,
    private val items: List<SeriesStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
