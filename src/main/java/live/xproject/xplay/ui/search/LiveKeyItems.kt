/*
 * Maps a list index to the key of that live stream via the key lambda.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.LiveStream

internal class LiveKeyItems(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
