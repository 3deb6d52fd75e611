package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

import live.xproject.xplay.core.ParentalLock

/**
 * A [DisposableEffectResult] that cancels a [ParentalLock] hold when an [androidx.compose.runtime.DisposableEffect]
 * is disposed.
 */
class ParentalLockDisposable(private val lockOwner: Any) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, and releases the hold tied to
     * lockOwner.
     */
    override fun dispose() {
        ParentalLock.cancelFor(lockOwner)
    }

}
