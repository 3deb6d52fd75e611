/*
 * Wraps a focus request as a no-argument callback, ignoring any exception that requestFocus
 * throws.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.ui.focus.FocusRequester

internal class ChannelPickerFocusRequest(private val fr: FocusRequester) : () -> Unit {
    override fun invoke() {
        runCatching { fr.requestFocus() }
    }
}
