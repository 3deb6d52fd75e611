/*
 * Marks a channel as focused by writing its streamId into the shared focusedId state, which
 * recomposes anything that reads it.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.MutableIntState
import live.xproject.xplay.data.model.LiveStream

internal class FocusChannelAction(
    private val ch: LiveStream,
    private val focusedId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        focusedId.intValue = ch.streamId
    }
}
