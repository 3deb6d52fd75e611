/*
 * Bridges ExoPlayer events to Compose state and runs playback-error recovery for the player
 * screen. Playing, buffering and resolution values are mirrored into MutableState objects. When
 * playback ends, catch-up returns to live; otherwise a next episode can be offered. The track
 * callback tunes the window refresh rate. Errors walk a ladder: a rehomed URL, then a server move,
 * then up to four restarts in place, then playerScreenAfterRetries. Index 0 of retries is the
 * failure counter; it is cleared only when playback starts again, so it counts failures since the
 * last successful play.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.cast.CastPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope

import live.xproject.xplay.R
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Arrays such as retries, castProgress, failoverTried and steadySince are passed by reference, so
 * the listener and the screen code read and write the same slots.
 */
class PlayerListener(
    private val retries: IntArray,
    private val context: Context,
    private val isPlayingState: MutableState<Boolean>,
    private val zapNameState: MutableState<String?>,
    private val bufferingState: MutableState<Boolean>,
    private val catchupState: MutableState<ZapChannel?>,
    private val repo: XtreamRepository,
    private val itemState: MutableState<PlayItem>,
    private val castPlayer: CastPlayer?,
    private val player: ExoPlayer,
    private val castingState: MutableState<Boolean>,
    private val castProgress: IntArray,
    private val videoResState: MutableState<String?>,
    private val upNextState: MutableState<PlayItem?>,
    private val activity: Activity?,
    private val switchingForState: MutableState<PlayItem?>,
    private val failoverTried: BooleanArray,
    private val onRetryVlc: Function0<Unit>,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val lockOwner: Any?,
    private val infoChannelState: MutableState<ZapChannel?>,
    private val infoShownState: MutableState<Boolean>,
    private val infoSeqState: MutableIntState,
    private val failureState: MutableState<String?>,
    private val steadySince: LongArray,
    private val scope: CoroutineScope,
    private val askingForState: MutableState<PlayItem?>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        this.isPlayingState.value = playing
        if (playing) {
            // A nonzero counter means this play follows at least one error restart, so the user is
            // told the stream reconnected before the counter resets.
            if (this.retries[0] > 0) {
                this.zapNameState.value = this.context.getString(R.string.reconnected)
            }
            this.retries[0] = 0
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any other state, including READY and IDLE, clears the buffering flag.
        this.bufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_ENDED) {
            // A non-null catchupState marks catch-up playback; when it ends, the screen goes back
            // to live instead of proposing a next episode.
            if (this.catchupState.value != null) {
                backToLive(
                    this.repo,
                    this.catchupState,
                    this.itemState,
                    this.castPlayer,
                    this.player,
                    this.castingState,
                    this.castProgress,
                    this.context,
                    this.videoResState
                )
            } else {
                val next = playerScreenNextEpisode(this.itemState)
                // A null result leaves upNextState untouched, so an earlier suggestion is not
                // cleared here.
                if (next != null) {
                    this.upNextState.value = next
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Match the display refresh rate to the video frame rate
            val rate = this.player.videoFormat?.frameRate ?: 0f
            // An unknown frame rate, or a missing format mapped to 0f above, is skipped and leaves
            // the window's current preference alone.
            if (rate > 0f) {
                // runCatching swallows any failure from the window update, so it cannot escape
                // into the player's event dispatch.
                runCatching {
                    val win = this.activity?.window
                    val attrs = win?.attributes
                    if (attrs != null) {
                        attrs.preferredRefreshRate = rate
                    }
                    // The attributes object must be assigned back to the window for the new
                    // preferred rate to take effect.
                    win?.attributes = attrs
                }
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        this.videoResState.value = resolutionLabel(videoSize.width, videoSize.height)
    }

    /**
     * Reads the size from the player itself, so the label is set even if no size-change event
     * arrived before the first frame.
     */
    override fun onRenderedFirstFrame() {
        val label = resolutionLabel(
            this.player.videoSize.width,
            this.player.videoSize.height
        )
        this.videoResState.value = label
    }

    override fun onPlayerError(error: PlaybackException) {
        // While casting, errors from the local player are ignored, and the retry counter is left
        // unchanged.
        if (this.castingState.value) return
        // If a server switch is under way for this exact item object (reference equality), errors
        // raised in the meantime start no recovery.
        if (this.switchingForState.value === this.itemState.value) return

        val current = this.itemState.value
        val network = isNetworkError(error)
        val status = httpStatus(error)
        val isAuthError = status == 401 || status == 403

        // Offline items keep their URL; others may be rewritten by rehome. Any change sends the
        // stream to that URL at once, keeping the position for non-live items.
        val url = if (current.offline) current.url else repo.rehome(current.url)
        if (url != current.url) {
            playerScreenReplayOnNewServer(
                this.itemState,
                this.castPlayer,
                this.player,
                this.castingState,
                this.castProgress,
                this.context,
                this.videoResState,
                url,
                if (current.isLive) 0L else player.currentPosition
            )
        } else if ((network || isAuthError) && retries[0] >= 1 && playerScreenCanMoveServer(
                repo,
                failoverTried,
                current
            )
        ) {
            // Try another server; fall back to plain retries if none is found
            val pos = if (current.isLive) 0L else player.currentPosition
            // A server move needs a network error or a 401/403, at least one plain retry already
            // made, and approval from playerScreenCanMoveServer. A null newUrl falls back to the
            // same restart ladder as below.
            playerScreenMoveServer(
                failoverTried,
                steadySince,
                scope,
                switchingForState,
                askingForState,
                repo,
                itemState,
                current,
                network
            ) { newUrl ->
                    if (newUrl != null) {
                        // pos was captured before the move began, so the replay resumes where the
                        // failed stream stopped even if this callback runs later.
                        playerScreenReplayOnNewServer(
                            itemState,
                            castPlayer,
                            player,
                            castingState,
                            castProgress,
                            context,
                            videoResState,
                            newUrl,
                            pos
                        )
                    // The switch notice reuses zapNameState, the same slot that shows the
                    // reconnected message.
                    zapNameState.value = context.getString(R.string.server_switched)
                } else if (!castingState.value) {
                    // This point is reached only when no new server was found and casting is not
                    // active when the callback runs; the ladder below mirrors the final branch.
                    val n = retries[0]
                    if (n < 4) {
                        retries[0] = n + 1
                        player.seekToDefaultPosition()
                        player.prepare()
                        player.play()
                    } else {
                        // Once four restarts are used up, the wider fallback takes over. It
                        // receives the error and whether it was a network error.
                        playerScreenAfterRetries(
                            context,
                            onRetryVlc,
                            triedUrls,
                            repo,
                            triedFeeds,
                            itemState,
                            castPlayer,
                            player,
                            castingState,
                            castProgress,
                            videoResState,
                            lockedCats,
                            lockedChs,
                            lockOwner,
                            failoverTried,
                            catchupState,
                            zapNameState,
                            infoChannelState,
                            infoShownState,
                            infoSeqState,
                            failureState,
                            current,
                            error,
                            network
                        )
                    }
                }
            }
        } else {
            val n = retries[0]
            // For example, on a first error the counter goes from 0 to 1 and the stream restarts.
            // A second network error, with the counter at 1, may try a server move instead. With
            // the counter at 4, the next error goes to playerScreenAfterRetries.
            if (n < 4) {
                retries[0] = n + 1
                // seekToDefaultPosition discards the current position, unlike the server replays
                // above, so a failing non-live item restarts from its default position.
                player.seekToDefaultPosition()
                player.prepare()
                player.play()
            } else {
                playerScreenAfterRetries(
                    context,
                    onRetryVlc,
                    triedUrls,
                    repo,
                    triedFeeds,
                    itemState,
                    castPlayer,
                    player,
                    castingState,
                    castProgress,
                    videoResState,
                    lockedCats,
                    lockedChs,
                    lockOwner,
                    failoverTried,
                    catchupState,
                    zapNameState,
                    infoChannelState,
                    infoShownState,
                    infoSeqState,
                    failureState,
                    current,
                    error,
                    network
                )
            }
        }
    }
}
