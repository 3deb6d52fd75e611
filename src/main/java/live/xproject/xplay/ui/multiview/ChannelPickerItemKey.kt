/*
 * Maps a list index to the key of the stream at that index, for index-based lazy list item keys.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

internal class ChannelPickerItemKey(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
