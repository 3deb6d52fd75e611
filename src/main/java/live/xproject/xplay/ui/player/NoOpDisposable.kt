/*
 * A DisposableEffectResult whose dispose call does nothing at all.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
