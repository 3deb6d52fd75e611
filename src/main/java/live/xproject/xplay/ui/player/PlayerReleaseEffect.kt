/*
 * On disposal, saves watch progress for vod and series items, then releases the local ExoPlayer.
 * Position and duration come from the cast player while casting, otherwise from the local player.
 * They are saved through the library service with the current time, and only then is the listener
 * removed and the player released.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem

class PlayerReleaseEffect(
    private val castPlayer: CastPlayer?,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val item: MutableState<PlayItem>,
    private val casting: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        val built = item.value
        if (built.contentType == "vod" || built.contentType == "series") {
            // Takes the cast player only when it exists and casting is true; otherwise it falls
            // back to the local player.
            val p: Player = (if (castPlayer != null && casting.value) castPlayer else null) ?: player
            val pos = p.currentPosition
            // An unknown duration (C.TIME_UNSET) is stored as 0 instead of the sentinel.
            val dur = if (p.duration == C.TIME_UNSET) 0L else p.duration
            ServiceLocator.library.saveProgress(
                ContinueItem(
                    built.contentType,
                    built.contentId,
                    built.title,
                    built.poster,
                    built.ext,
                    built.episodeId,
                    built.subtitle,
                    pos,
                    dur,
                    System.currentTimeMillis()
                )
            )
        }
        player.removeListener(listener)
        player.release()
    }
}
