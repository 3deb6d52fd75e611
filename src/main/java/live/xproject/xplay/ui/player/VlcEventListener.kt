/*
 * Turns libVLC MediaPlayer events into the player screen's Compose states and drives error
 * recovery. VlcEventListener only forwards each event, with the shared objects it was built with,
 * to handleVlcEvent. Errors climb a ladder. First come up to two in-place restarts counted in
 * retryCount. Next comes one server failover launched on scope, with failoverTried set. Last comes
 * vlcGiveUp. steadySince holds the elapsed-realtime moment steady play began; a TimeChanged more
 * than a minute past it resets both counters, so a stream that recovers earns a fresh budget.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Built by startVlcPlayback from the same objects VlcDisposeEffect holds. Its writes are therefore
 * seen by the screen, by playOrRetry, by onSlotSelected and by the failover code.
 */
internal class VlcEventListener(
    private val steadySince: LongArray,
    private val player: MediaPlayer,
    private val failoverTried: BooleanArray,
    private val retryCount: IntArray,
    private val context: Context,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val switchingFor: MutableState<PlayItem?>,
    private val askingFor: MutableState<PlayItem?>,
    private val item: MutableState<PlayItem>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val vlc: LibVLC,
    private val infoChannel: MutableState<ZapChannel?>,
    private val infoShown: MutableState<Boolean>,
    private val infoSeq: MutableState<Int>,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val lockOwner: Any,
    private val failed: MutableState<Boolean>,
    private val retryPending: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) : MediaPlayer.EventListener {
    override fun onEvent(event: MediaPlayer.Event) {
        handleVlcEvent(
            steadySince,
            player,
            failoverTried,
            retryCount,
            context,
            onDone,
            scope,
            switchingFor,
            askingFor,
            item,
            positionMs,
            durationMs,
            videoRes,
            voutSeq,
            volHint,
            buffering,
            isPlaying,
            vlc,
            infoChannel,
            infoShown,
            infoSeq,
            triedUrls,
            triedFeeds,
            lockedCats,
            lockedChs,
            lockOwner,
            failed,
            retryPending,
            loading,
            event,
        )
    }
}

/**
 * One libVLC event of the player screen, written into its states. An error restarts the stream
 * (at most twice), then looks for another server once, then gives up through the fallback ladder.
 * A minute of steady playback renews both budgets.
 */
private fun handleVlcEvent(
    steadySince: LongArray, player: MediaPlayer, failoverTried: BooleanArray, retryCount: IntArray,
    context: Context, onDone: () -> Unit, scope: CoroutineScope,
    switchingFor: MutableState<PlayItem?>, askingFor: MutableState<PlayItem?>, item: MutableState<PlayItem>,
    positionMs: MutableLongState, durationMs: MutableLongState, videoRes: MutableState<String?>,
    voutSeq: MutableState<Int>, volHint: MutableState<String?>, buffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>, vlc: LibVLC, infoChannel: MutableState<ZapChannel?>,
    infoShown: MutableState<Boolean>, infoSeq: MutableState<Int>, triedUrls: MutableSet<String>,
    triedFeeds: MutableSet<Int>, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, lockOwner: Any,
    failed: MutableState<Boolean>, retryPending: MutableState<Boolean>, loading: MutableState<Boolean>,
    event: MediaPlayer.Event,
) {
    when (event.type) {
        // Percentages under 100 show buffering. For example, 42.5f sets it true and 100f clears
        // it.
        MediaPlayer.Event.Buffering -> buffering.value = event.buffering < 100f
        MediaPlayer.Event.Playing -> {
            isPlaying.value = true; buffering.value = false; loading.value = false; retryPending.value = false
            // Only a Playing that arrives while steadySince is 0 starts the clock. A repeated
            // Playing keeps the earlier start, so the one-minute window is not pushed back.
            if (steadySince[0] == 0L) steadySince[0] = SystemClock.elapsedRealtime()
        }
        // Pausing or stopping zeroes the clock, so time spent paused never counts toward the
        // steady minute.
        MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> { isPlaying.value = false; steadySince[0] = 0L }
        MediaPlayer.Event.TimeChanged -> {
            positionMs.longValue = event.timeChanged
            val since = steadySince[0]
            // For example, Playing at 10000 ms elapsed starts the clock, and a tick at 70001 ms
            // clears retryCount and failoverTried. Each later tick repeats the reset, and both
            // values simply stay reset.
            if (since != 0L && SystemClock.elapsedRealtime() - since > 60_000L) { retryCount[0] = 0; failoverTried[0] = false }
        }
        MediaPlayer.Event.LengthChanged -> durationMs.longValue = event.lengthChanged
        // voutSeq only grows when at least one video output exists. EndReached uses a value above
        // 0 to mean that a picture was shown.
        MediaPlayer.Event.Vout -> if (event.voutCount > 0) voutSeq.value = voutSeq.value + 1
        // A film that ends before any picture is a failure; one that played is done. Live never ends.
        MediaPlayer.Event.EndReached -> {
            val now = item.value
            // Live items never call onDone here, even when endedWithoutPlaying returns false.
            if (endedWithoutPlaying(now.isLive, voutSeq.value > 0, player.time)) failed.value = true
            else if (!now.isLive) onDone()
        }
        MediaPlayer.Event.EncounteredError -> {
            val failedItem = item.value
            // A server switch is under way for this item: the error belongs to the stream being replaced.
            if (switchingFor.value === failedItem) return
            // Any error breaks the steady streak, so the budgets are not renewed until a fresh,
            // uninterrupted minute of play.
            steadySince[0] = 0L
            // Offline items skip both restart and failover and go straight to vlcGiveUp.
            // Otherwise, the first error sets retryCount to 1 and the second sets it to 2. The
            // third finds 2 < 2 false and moves on to failover.
            if (retryCount[0] < 2 && !failedItem.offline) {
                retryCount[0]++
                retryPending.value = true; buffering.value = true
                // Stop then play restarts the same media in place. retryPending stays true until
                // the next Playing event clears it.
                player.stop(); player.play()
            } else if (!failoverTried[0] && !failedItem.offline) {
                failoverTried[0] = true
                // Set before the coroutine starts, so the identity check above ignores further
                // errors from this item while the server move is under way.
                switchingFor.value = failedItem
                // player.time is read now, before the failover replaces the stream. A live item
                // resumes from the edge at 0 instead.
                val pos = if (failedItem.isLive) 0L else player.time
                scope.launch {
                    vlcPlayerScreenFailover(failedItem, pos, context, scope, switchingFor, askingFor, item, player,
                        steadySince, vlc, videoRes, voutSeq, volHint, triedUrls, triedFeeds, lockedCats, lockedChs,
                        lockOwner, failoverTried, infoChannel, infoShown, infoSeq, buffering, isPlaying, failed)
                }
            } else {
                // Reached when both budgets are spent or the item is offline. A third error inside
                // the steady window also lands here.
                vlcGiveUp(context, triedUrls, triedFeeds, item, steadySince, vlc, player, videoRes, voutSeq,
                    lockedCats, lockedChs, lockOwner, failoverTried, volHint, infoChannel, infoShown, infoSeq,
                    buffering, isPlaying, failed, failedItem)
            }
        }
    }
}
