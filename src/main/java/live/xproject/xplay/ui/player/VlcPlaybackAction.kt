/*
 * A no-argument action that plays a chosen channel, or replays the current item, on the VLC
 * player. VlcPlaybackAction only carries its channel, resume flag and the screen's shared objects
 * into playOrRetry. That function checks the parental lock first and reruns itself from the PIN
 * callback. For a new channel it resets the failover bookkeeping and swaps the item. It then
 * clears the error and hint states and restarts playback through vlcReplay.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.core.ParentalLock
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

private class VlcPlaybackAction(
    private val channel: ZapChannel?,
    private val resume: Boolean,
    private val lockOwner: Any,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val failoverTried: BooleanArray,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val item: MutableState<PlayItem>,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val steadySince: LongArray,
    private val vlc: LibVLC,
    private val player: MediaPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playOrRetry(
            channel,
            resume,
            lockOwner,
            triedUrls,
            triedFeeds,
            failoverTried,
            lockedCats,
            lockedChs,
            item,
            videoRes,
            voutSeq,
            volHint,
            buffering,
            steadySince,
            vlc,
            player,
            isPlaying,
            failed,
        )
    }
}

/**
 * Plays [channel] (a locked one asks the PIN first, with a fresh fallback budget), or with a null
 * channel the current item again; [resume] keeps a film's position.
 */
private fun playOrRetry(
    channel: ZapChannel?, resume: Boolean, lockOwner: Any, triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>,
    failoverTried: BooleanArray, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
    item: MutableState<PlayItem>, videoRes: MutableState<String?>, voutSeq: MutableState<Int>,
    volHint: MutableState<String?>, buffering: MutableState<Boolean>, steadySince: LongArray, vlc: LibVLC,
    player: MediaPlayer, isPlaying: MutableState<Boolean>, failed: MutableState<Boolean>,
) {
    // A null channel, which means a plain retry of the current item, skips the lock check
    // entirely.
    if (channel != null && ParentalLock.isLockedOrUnknown(channel.streamId, channel.categoryId, lockedCats.value, lockedChs.value)) {
        // The callback reruns this function with the same arguments, so the lock is checked again
        // before anything plays.
        ParentalLock.ask(lockOwner) {
            playOrRetry(channel, resume, lockOwner, triedUrls, triedFeeds, failoverTried, lockedCats, lockedChs, item,
                videoRes, voutSeq, volHint, buffering, steadySince, vlc, player, isPlaying, failed)
        }
        // Nothing in the player state is changed until the callback runs.
        return
    }
    if (channel != null) {
        // A new channel starts with empty tried sets and failover allowed again. retryCount and
        // steadySince are left as they are.
        triedUrls.clear(); triedFeeds.clear(); failoverTried[0] = false
        item.value = Playback.itemFor(channel)
    }
    val p = item.value
    // Clears any earlier give-up and any server-switch hint before the new attempt starts
    // buffering.
    failed.value = false; buffering.value = true; isPlaying.value = false; volHint.value = null
    // With resume, a film replays from player.time; a live item, or resume set to false, starts at
    // 0. For example, a film at 125000 ms with resume true replays from 125000.
    vlcReplay(player, item, steadySince, vlc, videoRes, voutSeq, p.url, if (resume && !p.isLive) player.time else 0L)
}
