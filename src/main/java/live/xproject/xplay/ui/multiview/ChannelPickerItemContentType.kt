/*
 * Adapts a per-stream content type function into the index-based form a lazy list uses, by looking
 * each index up in items.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

internal class ChannelPickerItemContentType(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
