/*
 * Detaches a CastDialogCallback from its MediaRouter when the owning Compose effect is disposed,
 * which ends its refresh calls.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.mediarouter.media.MediaRouter

class CastDialogDisposer(
    private val router: MediaRouter,
    private val cb: CastDialogCallback
) : DisposableEffectResult {
    override fun dispose() {
        router.removeCallback(this.cb)
    }
}
