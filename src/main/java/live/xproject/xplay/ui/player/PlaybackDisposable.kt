/*
 * Cleans up after the player screen's DisposableEffect. On dispose it clears the forced-VLC flag.
 * It saves a film or episode's position to the library when the player knows the length. It then
 * stops and frees the MediaPlayer and its LibVLC instance.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class PlaybackDisposable(
    private val player: MediaPlayer,
    private val vlc: LibVLC,
    private val item: MutableState<PlayItem>,
) : DisposableEffectResult {
    override fun dispose() {
        Playback.forceVlc = false
        val current = readCurrentItem(item)
        // Live items, and any item whose length is still 0 or less, save nothing. For example,
        // disposing before LengthChanged arrives skips the save.
        if ((current.contentType == "vod" || current.contentType == "series") && player.length > 0) {
            ServiceLocator.library.saveProgress(
                ContinueItem(
                    type = current.contentType,
                    id = current.contentId,
                    title = current.title,
                    poster = current.poster,
                    ext = current.ext,
                    episodeId = current.episodeId,
                    subtitle = current.subtitle,
                    positionMs = player.time,
                    durationMs = player.length,
                    updated = System.currentTimeMillis(),
                ),
            )
        }
        // Progress is read from player.time and player.length above, before anything is released.
        // The listener is cleared before release. The player is released before the LibVLC
        // instance it was built from.
        player.stop(); player.detachViews(); player.setEventListener(null); player.release(); vlc.release()
    }
}
