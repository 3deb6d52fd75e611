/*
 * Starts libVLC playback as the body of the player screen's DisposableEffect. VlcDisposeEffect is
 * that effect lambda written as a class: it holds the screen's shared objects and hands them, with
 * the effect scope, to startVlcPlayback. Those objects are the Compose states, the one-element
 * arrays steadySince, failoverTried and retryCount, and the tried-URL and tried-feed sets.
 * startVlcPlayback installs a VlcEventListener over the same objects, so later events write into
 * exactly the states the screen reads. It then marks loading, starts the current item through
 * vlcReplay, and returns a PlaybackDisposable that saves progress and releases the player when the
 * effect leaves.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * The one-element arrays are mutable cells passed by reference. The listener, the failover
 * coroutine and the slot and retry actions all read and write the same element 0 without going
 * through Compose state.
 */
private class VlcDisposeEffect(
    private val player: MediaPlayer,
    private val vlc: LibVLC,
    private val steadySince: LongArray,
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
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * All the work happens in startVlcPlayback. The effect scope is passed last so that function
     * can build the DisposableEffectResult itself.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        startVlcPlayback(
            player,
            vlc,
            steadySince,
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
            effectScope,
        )
}

/**
 * The player screen's start: the event listener is set, the item is loaded from its resume
 * position (live from the edge), and on dispose the progress is saved and the player released.
 */
private fun startVlcPlayback(
    player: MediaPlayer, vlc: LibVLC, steadySince: LongArray, failoverTried: BooleanArray, retryCount: IntArray,
    context: Context, onDone: () -> Unit, scope: CoroutineScope, switchingFor: MutableState<PlayItem?>,
    askingFor: MutableState<PlayItem?>, item: MutableState<PlayItem>, positionMs: MutableLongState,
    durationMs: MutableLongState, videoRes: MutableState<String?>, voutSeq: MutableState<Int>,
    volHint: MutableState<String?>, buffering: MutableState<Boolean>, isPlaying: MutableState<Boolean>,
    infoChannel: MutableState<ZapChannel?>, infoShown: MutableState<Boolean>, infoSeq: MutableState<Int>,
    triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>, lockedCats: State<Set<String>>,
    lockedChs: State<Set<Int>>, lockOwner: Any, failed: MutableState<Boolean>, retryPending: MutableState<Boolean>,
    loading: MutableState<Boolean>, effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener is attached before vlcReplay starts the media, so the first Buffering, Playing
    // or error events already reach the screen's states.
    player.setEventListener(
        VlcEventListener(steadySince, player, failoverTried, retryCount, context, onDone, scope, switchingFor,
            askingFor, item, positionMs, durationMs, videoRes, voutSeq, volHint, buffering, isPlaying, vlc,
            infoChannel, infoShown, infoSeq, triedUrls, triedFeeds, lockedCats, lockedChs, lockOwner, failed,
            retryPending, loading)
    )
    // loading stays true until the first Playing event clears it in handleVlcEvent.
    loading.value = true
    val start = item.value
    // Live items always start at 0, while a film or episode starts at its startPositionMs. For
    // example, a film with startPositionMs 90000 opens 90 s in, but a live item carrying the same
    // value opens at 0.
    vlcReplay(player, item, steadySince, vlc, videoRes, voutSeq, start.url, if (start.isLive) 0L else start.startPositionMs)
    // The disposable reads item only at dispose time, so after a zap or feed switch it is the last
    // item played whose progress gets saved.
    return PlaybackDisposable(player, vlc, item)
}
