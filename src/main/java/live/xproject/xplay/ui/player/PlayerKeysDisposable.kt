/*
 * A DisposableEffectResult that, when disposed, calls PlayerKeys.release with the owner it was
 * given.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerKeysDisposable(private val keysOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        PlayerKeys.release(keysOwner)
    }
}
