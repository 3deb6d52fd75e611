package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

import live.xproject.xplay.core.ParentalLock

class ParentalLockReleaseEffect(
    private val lockOwner: Any?
) : DisposableEffectResult {
    override fun dispose() {
        // lockOwner is passed as is, null included.
        ParentalLock.cancelFor(lockOwner)
    }
}
