/*
 * Runs the server failover that handleVlcEvent launches for a failed item. vlcPlayerScreenFailover
 * suspends on vlcServerMove for a replacement URL. It then clears the switchingFor and askingFor
 * markers if they still point at this item. Finally it either replays the new URL at the saved
 * position or falls through to vlcGiveUp. The small getters and setters at the end read and write
 * the marker and hint states.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.R
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

// Looks for another server for the failed item; replays on it when found, otherwise gives up.
internal suspend fun vlcPlayerScreenFailover(
    failedItem: PlayItem,
    pos: Long,
    context: Context,
    scope: CoroutineScope,
    switchingFor: MutableState<PlayItem?>,
    askingFor: MutableState<PlayItem?>,
    item: MutableState<PlayItem>,
    player: MediaPlayer,
    steadySince: LongArray,
    libVlc: LibVLC,
    videoRes: MutableState<String?>,
    voutSeq: MutableState<Int>,
    volHint: MutableState<String?>,
    triedUrls: MutableSet<String>,
    triedFeeds: MutableSet<Int>,
    lockedCats: State<Set<String>>,
    lockedChs: State<Set<Int>>,
    lockOwner: Any,
    failoverTried: BooleanArray,
    infoChannel: MutableState<ZapChannel?>,
    infoShown: MutableState<Boolean>,
    infoSeq: MutableState<Int>,
    buffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    val newUrl =
        try {
            // A null result means no other server was found.
            vlcServerMove(scope, switchingFor, askingFor, failedItem)
        } finally {
            // The finally block also runs when the move throws or the coroutine is cancelled, so
            // handleVlcEvent resumes reacting to errors. The identity checks leave a marker alone
            // if it already points at another item.
            if (getSwitchingFor(switchingFor) === failedItem) setSwitchingFor(switchingFor, null)
            if (getAskingFor(askingFor) === failedItem) setAskingFor(askingFor, null)
        }
    // Compared by identity after the suspension. If the user zapped or picked a feed meanwhile,
    // the result is dropped, and neither replay nor give-up touches the new item.
    if (readCurrentItem(item) !== failedItem) return // another item is playing by now
    if (newUrl != null) {
        // pos is the film position captured when the error arrived, or 0 for live.
        vlcReplay(player, item, steadySince, libVlc, videoRes, voutSeq, newUrl, pos)
        // The hint is only shown after the replay has been started on the new server.
        setVolHint(volHint, context.getString(R.string.server_switched))
    } else {
        vlcGiveUp(
            context,
            triedUrls,
            triedFeeds,
            item,
            steadySince,
            libVlc,
            player,
            videoRes,
            voutSeq,
            lockedCats,
            lockedChs,
            lockOwner,
            failoverTried,
            volHint,
            infoChannel,
            infoShown,
            infoSeq,
            buffering,
            isPlaying,
            failed,
            failedItem,
        )
    }
}

private fun getSwitchingFor(state: MutableState<PlayItem?>): PlayItem? = state.value
private fun setSwitchingFor(state: MutableState<PlayItem?>, item: PlayItem?) { state.value = item }
private fun getAskingFor(state: MutableState<PlayItem?>): PlayItem? = state.value
private fun setAskingFor(state: MutableState<PlayItem?>, item: PlayItem?) { state.value = item }
private fun setVolHint(state: MutableState<String?>, value: String) { state.value = value }
