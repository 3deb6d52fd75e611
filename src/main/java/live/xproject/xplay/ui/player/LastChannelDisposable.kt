/*
 * Clears Playback.lastChannel when the owning Compose DisposableEffect is disposed.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

class LastChannelDisposable : DisposableEffectResult {
    override fun dispose() {
        Playback.lastChannel = null
    }
}
