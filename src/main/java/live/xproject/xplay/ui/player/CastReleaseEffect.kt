/*
 * Tears down cast playback when a Compose disposable effect ends. It unregisters the session
 * listener from the cast context's session manager, detaches the player listener, clears the
 * availability listener and releases the cast player. Each step is skipped when an object it needs
 * is null.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

class CastReleaseEffect(
    private val sessionWatch: SessionManagerListener<CastSession>?,
    private val effectScope: DisposableEffectScope,
    private val cp: CastPlayer?,
    private val refused: Player.Listener?,
    private val castContext: CastContext?
) : DisposableEffectResult {
    override fun dispose() {
        sessionWatch?.let { watch ->
            runCatching { castContext?.sessionManager?.removeSessionManagerListener(watch, CastSession::class.java) }
        }
        cp?.let { castPlayer ->
            refused?.let { castPlayer.removeListener(it) }
        }
        cp?.setSessionAvailabilityListener(null)
        cp?.release()
    }
}
