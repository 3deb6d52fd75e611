/*
 * Maps a list index to the key of that movie via the key lambda.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.VodStream

internal class VodKeyItems(
    private val key: (VodStream) -> Any,
    private val items: List<VodStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
