package live.xproject.xplay.ui.live

import androidx.compose.runtime.DisposableEffectResult
import live.xproject.xplay.core.ParentalLock

/** Cancels the parental-lock requests of this owner on dispose. */
class LockOwnerCancel(private val lockOwner: Any) : DisposableEffectResult {
    /**
     * Drops this owner's pending parental-lock requests so none outlive the composition.
     */
    override fun dispose() {
        ParentalLock.cancelFor(lockOwner)
    }
}
