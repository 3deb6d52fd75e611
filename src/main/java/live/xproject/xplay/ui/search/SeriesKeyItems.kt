/*
 * Maps a list index to the key of that series via the key lambda.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.SeriesStream

internal class SeriesKeyItems(
    private val key: (SeriesStream) -> Any,
    private val items: List<SeriesStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
