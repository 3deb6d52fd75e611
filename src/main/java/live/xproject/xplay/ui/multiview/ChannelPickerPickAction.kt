/*
 * Binds one stream to the pick callback, so the click handler takes no arguments and passes that
 * stream to onPick.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

internal class ChannelPickerPickAction(
    private val onPick: (LiveStream) -> Unit,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        onPick(ch)
    }
}
