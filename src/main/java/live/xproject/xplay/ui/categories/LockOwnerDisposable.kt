/*
 * When the enclosing effect is disposed, cancels any pending ParentalLock request held for
 * lockOwner.
 */
package live.xproject.xplay.ui.categories

import androidx.compose.runtime.DisposableEffectResult
import live.xproject.xplay.core.ParentalLock

class LockOwnerDisposable(private val lockOwner: Any) : DisposableEffectResult {
    override fun dispose() { ParentalLock.cancelFor(lockOwner) }
}
