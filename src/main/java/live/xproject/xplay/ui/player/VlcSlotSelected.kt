/*
 * Handles the user's choice of another feed for the current channel from a numbered list.
 * VlcSlotSelected is the (Int) -> Unit callback that holds the screen's shared objects and passes
 * the slot to onSlotSelected. That function drops the pending switch and question markers for the
 * current item and looks up the feed at that slot. It checks the parental lock, records the feed
 * as tried and replays it from the start. It also updates the info panel and shows a hint with the
 * feed's name.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * The fields are the same objects the event listener and the failover use, so the switch below is
 * visible to both.
 */
private class VlcSlotSelected(
    private val switchingFor: MutableState<PlayItem?>,
    private val askingFor: MutableState<PlayItem?>,
    private val item: MutableState<PlayItem>,
    private val context: Context,
    private val infoChannel: MutableState<ZapChannel?>,
    private val lockOwner: Any,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val failoverTried: BooleanArray,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val steadySince: LongArray,
    private val vlc: LibVLC,
    private val player: MediaPlayer,
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(slot: Int) {
        onSlotSelected(
            switchingFor,
            askingFor,
            item,
            context,
            infoChannel,
            lockOwner,
            triedUrls,
            triedFeeds,
            failoverTried,
            lockedCats,
            lockedChs,
            videoRes,
            voutSeq,
            volHint,
            steadySince,
            vlc,
            player,
            buffering,
            isPlaying,
            slot,
        )
    }
}

/**
 * The user's pick while asked about a failing channel: [slot] in the list of the channel's other
 * feeds. The pending switch is dropped and that feed plays as a fallback, keeping what was tried;
 * a locked feed asks the PIN first.
 */
private fun onSlotSelected(
    switchingFor: MutableState<PlayItem?>, askingFor: MutableState<PlayItem?>, item: MutableState<PlayItem>,
    context: Context, infoChannel: MutableState<ZapChannel?>, lockOwner: Any, triedUrls: MutableSet<String>,
    triedFeeds: MutableSet<Int>, failoverTried: BooleanArray, lockedCats: State<Set<String>>,
    lockedChs: State<Set<Int>>, videoRes: MutableState<String?>, voutSeq: MutableState<Int>,
    volHint: MutableState<String?>, steadySince: LongArray, vlc: LibVLC, player: MediaPlayer,
    buffering: MutableState<Boolean>, isPlaying: MutableState<Boolean>, slot: Int,
) {
    val cur = item.value
    // Clearing switchingFor lets handleVlcEvent react to errors again. Once item changes below, a
    // running failover finds a different current item and drops its result.
    if (switchingFor.value === cur) switchingFor.value = null
    if (askingFor.value === cur) askingFor.value = null
    // An out-of-range slot returns after the markers are cleared, and nothing plays. For example,
    // slot 3 in a list of 3 feeds does this.
    val feed = ChannelFeeds.feeds(ServiceLocator.xtream, cur.streamId).getOrNull(slot) ?: return
    // The PIN callback reruns the whole function, so the feed list is fetched again with the same
    // slot.
    if (ParentalLock.isLockedOrUnknown(feed.streamId, feed.categoryId, lockedCats.value, lockedChs.value)) {
        ParentalLock.ask(lockOwner) {
            onSlotSelected(switchingFor, askingFor, item, context, infoChannel, lockOwner, triedUrls, triedFeeds,
                failoverTried, lockedCats, lockedChs, videoRes, voutSeq, volHint, steadySince, vlc, player,
                buffering, isPlaying, slot)
        }
        return
    }
    // Only the feed is added; triedUrls and failoverTried are kept, unlike a fresh channel in
    // playOrRetry.
    triedFeeds.add(feed.streamId)
    item.value = Playback.itemFor(feed)
    // The info panel follows the feed now playing rather than the channel that failed.
    infoChannel.value = feed
    volHint.value = context.getString(R.string.switched_to, feed.name)
    buffering.value = true; isPlaying.value = false
    // A chosen feed always starts at 0, whether it is live or not.
    vlcReplay(player, item, steadySince, vlc, videoRes, voutSeq, item.value.url, 0L)
}
