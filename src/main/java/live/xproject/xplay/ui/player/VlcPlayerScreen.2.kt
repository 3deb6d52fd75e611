package live.xproject.xplay.ui.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.core.AppHealth
import live.xproject.xplay.core.ServiceLocator
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

// VLC player screen helpers: volume, seeking, zapping between channels,
// and the media player event handling and setup.

private fun adjustVolume(player: MediaPlayer, notice: MutableState<String?>, step: Int) {
    // A negative volume is treated as 100.
    val cur = player.getVolume().let { if (it < 0) 100 else it }
    // Steps are 10%, clamped to 0..100. For example, 95 plus one step gives 100.
    val next = (cur + step * 10).coerceIn(0, 100)
    player.setVolume(next); setNotice(notice, "Volume $next%")
}

private fun seekByStep(player: MediaPlayer, playItem: MutableState<PlayItem>, dir: Int) {
    if (!readCurrentItem(playItem).isLive)
        // Seeks in 30 s steps, never before 0, and does nothing for live items.
        player.setTime((player.getTime() + dir * 30_000L).coerceAtLeast(0L))
}

private fun zapOnTick(context: Context, playItem: MutableState<PlayItem>, zapBlocked: MutableState<Boolean>, failed: MutableState<Boolean>, pendingZap: MutableState<ZapChannel?>, zapContext: Any, channelIds: Set<Int>, channelTags: Set<String>, retryPending: BooleanArray, channelIdsState: State<Set<Int>>, channelTagsState: State<Set<String>>, nextItem: MutableState<PlayItem?>, activeItem: MutableState<PlayItem?>, showFailed: MutableState<Boolean>, stallSince: LongArray, vlc: LibVLC, player: MediaPlayer, lastItem: MutableState<PlayItem?>, replayNotice: MutableState<String?>, direction: Int) {
    val live = readCurrentItem(playItem).isLive
    // Zapping only happens on live items, and not while blocked or after a failure.
    if (!(live && !readBoolean(zapBlocked) && !readBoolean(failed))) return
    zapBy(context, playItem, pendingZap, zapContext, channelIds, channelTags, retryPending, channelIdsState, channelTagsState, nextItem, activeItem, showFailed, stallSince, vlc, player, lastItem, replayNotice, direction = direction)
}

private fun DisposableEffectScope.setupPlayer(player: MediaPlayer, vlc: LibVLC, stallSince: LongArray, retryPending: BooleanArray, voutEvents: IntArray, context: Context, onEnded: () -> Unit, scope: CoroutineScope, isPlaying: MutableState<Boolean>, isBuffering: MutableState<Boolean>, isSeeking: MutableState<Boolean>, positionMs: MutableLongState, lengthMs: MutableLongState, voutCount: MutableState<Int>, playItem: MutableState<PlayItem>, activeItem: MutableState<PlayItem?>, showFailed: MutableState<Boolean>, lastItem: MutableState<PlayItem?>, replayNotice: MutableState<String?>, retryItem: MutableState<PlayItem?>, giveUpState: MutableState<Boolean>, channelIds: Set<Int>, channelTags: Set<String>, channelIdsState: State<Set<Int>>, channelTagsState: State<Set<String>>, zapContext: Any, nowProgramme: MutableState<PlayerProgramme?>, nextProgramme: MutableState<PlayerProgramme?>, pendingZap: MutableState<ZapChannel?>): DisposableEffectResult {
    player.setEventListener { event ->
        when (event.type) {
            // Below 100% counts as buffering, and buffering resets the stall stamp.
            MediaPlayer.Event.Buffering -> { setBuffering(isBuffering, event.buffering < 100f); if (readBoolean(isBuffering)) stallSince[0] = 0L }
            MediaPlayer.Event.Playing -> { setPlaying(isPlaying, true); setBuffering(isBuffering, false) }
            MediaPlayer.Event.Paused -> { setPlaying(isPlaying, false); stallSince[0] = 0L }
            MediaPlayer.Event.LengthChanged -> setLengthMs(lengthMs, player.getLength())
            // Only a video output with at least one surface counts. It marks the current item
            // active, and EndReached compares that by identity.
            MediaPlayer.Event.Vout -> if (event.getVoutCount() > 0) { setVoutCount(voutCount, ++voutEvents[0]); setActiveItem(activeItem, readCurrentItem(playItem)) }
            // The stall stamp is zero while buffering or paused, so the first time tick after that
            // restarts the clock. Once ticks have kept coming for over 60 s since that stamp, a
            // pending retry is cleared and a later error may retry again.
            MediaPlayer.Event.TimeChanged -> { if (!readBoolean(isSeeking)) setPositionMs(positionMs, player.getTime()); val now = SystemClock.elapsedRealtime(); val since = stallSince[0]; if (since == 0L) stallSince[0] = now else if (retryPending[0] && now - since > 60_000L) retryPending[0] = false }
            // Live streams ignore EndReached. A non-live item that ends before it ever played is
            // reported as a failure instead of calling onEnded.
            MediaPlayer.Event.EndReached -> { val item = readCurrentItem(playItem); if (!item.isLive) { if (endedWithoutPlaying(item.isLive, readActiveItem(activeItem) === item, player.getTime())) { AppHealth.playbackFailed(context, item, "vlc", "failed", Playback.lastErrorWasNetwork, 0, "vlc_ended_at_start"); setBuffering(isBuffering, false); setPlaying(isPlaying, false); setFailed(showFailed, true) } else onEnded() } }
            MediaPlayer.Event.EncounteredError -> {
                val item = readCurrentItem(playItem)
                // The retry path stores the failing item as lastItem, so further errors for that
                // same instance are ignored until a different item plays.
                if (readLastItem(lastItem) !== item) {
                    stallSince[0] = 0L
                    val xtream = ServiceLocator.xtream
                    val url = if (item.offline) item.url else xtream.rehome(item.url)
                    // A rehomed URL that differs is replayed at once, keeping the position for
                    // non-live items. Otherwise an online item gets one retry while retryPending
                    // is unset, and anything else gives up.
                    if (url != item.url) { vlcReplay(player, playItem, stallSince, vlc, replayNotice, voutCount, url, if (!item.isLive) player.getTime() else 0L) }
                    else if (!retryPending[0] && !item.offline) { retryPending[0] = true; setLastItem(lastItem, item); setBuffering(isBuffering, true); val at = if (item.isLive) 0L else player.getTime(); scope.launch { playItemRetry(item, at, context, scope, lastItem, retryItem, playItem, player, stallSince, vlc, replayNotice, voutCount, giveUpState, channelIds, channelTags, channelIdsState, channelTagsState, zapContext, retryPending, nowProgramme, nextProgramme, pendingZap, isBuffering, isPlaying, showFailed) } }
                    else vlcGiveUp(context, channelIds, channelTags, playItem, stallSince, vlc, player, replayNotice, voutCount, channelIdsState, channelTagsState, zapContext, retryPending, giveUpState, nowProgramme, nextProgramme, pendingZap, isBuffering, isPlaying, showFailed, item)
                }
            }
        }
    }
    val current = readCurrentItem(playItem)
    val media = Media(vlc, Uri.parse(current.url)).apply {
        // Hardware decoding is enabled but not forced, so VLC may still fall back to software.
        setHWDecoderEnabled(true, false)
        addOption(":network-caching=1500")
        addOption(":http-user-agent=XPlay")
    }
    // The player keeps its own reference to the media, so this one is released right after
    // setMedia.
    player.setMedia(media); media.release(); player.play()
    // The resume position is applied only after play() and never for live items.
    if (current.startPositionMs > 0L && !current.isLive) player.setTime(current.startPositionMs)
    // The listener is removed first so no events arrive during teardown. The player and its media
    // are released before the LibVLC instance.
    onDispose { player.setEventListener(null); player.stop(); player.getMedia()?.release(); player.release(); vlc.release() }
}

/**
 * Clears the failed state and the retry flag before restarting, so a later error can retry again.
 * Errors from stop/play are swallowed.
 */
private fun restartPlayback(retryPending: BooleanArray, scope: BoxScope, showFailed: MutableState<Boolean>, isBuffering: MutableState<Boolean>, player: MediaPlayer) { setFailed(showFailed, false); setBuffering(isBuffering, true); retryPending[0] = false; runCatching { player.stop(); player.play() } }
/**
 * Commits the dragged position, then clears seeking so TimeChanged updates the position again.
 */
private fun finishSeek(player: MediaPlayer, positionMs: MutableLongState, seeking: MutableState<Boolean>) { val ms = readPositionMs(positionMs); player.setTime(ms); setSeeking(seeking, false) }
private fun fmt(ms: Long): String {
    if (ms <= 0L) return "0:00"
    // For example, 3 725 000 ms gives 1:02:05 and 65 000 ms gives 1:05.
    val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

// State setters used by the player callbacks.
private fun setCurrentItem(state: MutableState<PlayItem>, item: PlayItem) { state.value = item }
private fun setPositionMs(state: MutableLongState, ms: Long) { state.longValue = ms }
private fun setLengthMs(state: MutableLongState, ms: Long) { state.longValue = ms }
private fun setLastItem(state: MutableState<PlayItem?>, item: PlayItem) { state.value = item }
private fun setRetryItem(state: MutableState<PlayItem?>, item: PlayItem) { state.value = item }
private fun setNotice(state: MutableState<String?>, value: String) { state.value = value }
private fun setMessage(state: MutableState<String?>, value: String) { state.value = value }
private fun setPendingZap(state: MutableState<ZapChannel?>, value: ZapChannel?) { state.value = value }
private fun setActiveItem(state: MutableState<PlayItem?>, item: PlayItem) { state.value = item }
private fun setNowProgramme(state: MutableState<PlayerProgramme>, value: PlayerProgramme) { state.value = value }
private fun setNextProgramme(state: MutableState<PlayerProgramme>, value: PlayerProgramme) { state.value = value }

// State getters.
private fun readPair(state: MutableState<Pair<Int, Int>>): Pair<Int, Int> = state.value
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readInt(state: MutableState<Int>): Int = state.value
private fun setInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readChannelIds(state: State<Set<Int>>): Set<Int> = state.value
private fun readChannelTags(state: State<Set<String>>): Set<String> = state.value
private fun writePair(state: MutableState<Pair<Int, Int>>, value: Pair<Int, Int>) { state.value = value }
// Launches the server move for [item] in [scope].
private fun launchServerMove(scope: CoroutineScope, item: PlayItem, moved: MutableState<Boolean>, busy: MutableState<Boolean>) {
    scope.launch { vlcServerMoveMoved(item, moved, busy) }
}
