package live.xproject.xplay.ui.guide

import androidx.compose.runtime.DisposableEffectResult
import live.xproject.xplay.core.ParentalLock

// On dispose, cancels the parental-lock work registered for the guide's lock owner.
class GuideLockOwnerCancel(private val lockOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or when its keys change.
        ParentalLock.cancelFor(lockOwner)
    }
}
