/*
 * On disposal, calls ParentalLock.cancelFor with the owner object this effect was built with.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

import live.xproject.xplay.core.ParentalLock

class ParentalLockReleaseEffect(
    private val lockOwner: Any
) : DisposableEffectResult {
    override fun dispose() {
        ParentalLock.cancelFor(lockOwner)
    }
}
