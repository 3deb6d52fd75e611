/*
 * Handles channel zapping, stream restarts and live-stream recovery for a libVLC player whose
 * state is owned by the caller and passed in as parameters: the failed URL set, the dead stream-id
 * set, a one-slot `steadySince` array, the reconnect counter and Compose states. `zapBy` picks a
 * neighbouring unlocked channel and hands it to `zapTo`, which checks the parental lock, records
 * the channel being left, publishes the new `PlayItem` and calls `load`. When playback gives up,
 * `vlcGiveUp` asks `repairLive` to try the HLS rendition, then another feed, and logs the outcome.
 * `vlcServerMove` separately moves the portal to another server and rehomes the URL.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.AppHealth
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

// ── Channel zap ─────────────────────────────────────────────────────────────

private fun isLockedCh(lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, c: ZapChannel): Boolean =
    ParentalLock.isLockedOrUnknown(
        c.streamId, c.categoryId, lockedCats.value, lockedChs.value,
    )

private fun isLockOpenCh(lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, c: ZapChannel): Boolean =
    ParentalLock.isLockOpen(
        c.streamId, c.categoryId, lockedCats.value, lockedChs.value,
    )

/** Start [url] from scratch: clears the error and the reconnect counters, then plays. */
private fun load(steadySince: LongArray, vlc: LibVLC, mp: MediaPlayer, err: MutableState<String?>, reconnects: MutableState<Int>, url: String) {
    // Each start resets the error, the steady-since timestamp held in the one-slot array, and the
    // reconnect count, so a new stream begins with a full retry allowance.
    err.value = null
    steadySince[0] = 0L
    reconnects.value = 0
    val media = Media(vlc, Uri.parse(url))
    media.setHWDecoderEnabled(true, false)
    // libVLC reads this caching value in milliseconds, so about 1.5 s of network buffer is kept.
    media.addOption(":network-caching=1500")
    media.addOption(":http-user-agent=XPlay")
    mp.setMedia(media)
    // The player keeps its own reference to the media after setMedia, so the local one is released
    // before playback starts.
    media.release()
    mp.play()
}

/** Switch the player to [c] in-place; also syncs the channel overlay.
 *  A locked channel opens the PIN dialog before switching. */
private fun zapTo(
    lockOwner: Any?, failed: MutableSet<String>, dead: MutableSet<Int>,
    failoverTried: BooleanArray, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
    item: MutableState<PlayItem>, notice: MutableState<String?>, ch: MutableState<ZapChannel?>,
    syncGuide: MutableState<Boolean>, guideTick: MutableState<Int>,
    steadySince: LongArray, vlc: LibVLC, mp: MediaPlayer, err: MutableState<String?>, reconnects: MutableState<Int>,
    c: ZapChannel, fromFallback: Boolean = false,
) {
    // The PIN callback re-enters zapTo with the same arguments, including fromFallback, so an
    // unlocked retry follows the same path as a direct zap.
    if (isLockedCh(lockedCats, lockedChs, c)) {
        ParentalLock.ask(lockOwner) { zapTo(lockOwner, failed, dead, failoverTried, lockedCats, lockedChs, item, notice, ch, syncGuide, guideTick, steadySince, vlc, mp, err, reconnects, c, fromFallback) }
        return
    }
    // A fallback zap keeps these sets, so repairLive does not retry URLs or feeds that have
    // already failed during the same recovery.
    if (!fromFallback) { failed.clear(); dead.clear(); failoverTried[0] = false }  // deliberate zap → fresh fallback budget
    // Remember the channel we're leaving (for the "last channel" jump).
    val p = item.value
    // This runs only when leaving a different live stream, so reloading the same channel keeps the
    // previous "last channel". If that stream is not in the list, its number becomes 0.
    if (p.isLive && p.streamId != c.streamId) {
        Playback.lastChannel = ZapChannel(
            Playback.channels.firstOrNull { it.streamId == p.streamId }?.num ?: 0,
            p.title, p.streamId, p.logo, p.hasArchive, p.categoryId,
        )
    }
    item.value = PlayItem(
        c.name, ServiceLocator.xtream.liveUrl(c.streamId), true,
        streamId = c.streamId, logo = c.logo, hasArchive = c.hasArchive, categoryId = c.categoryId,
    )
    Playback.current = item.value
    // A deliberate zap clears the notice, shows the overlay and bumps guideTick. A fallback zap
    // only turns guide sync off, and repairLive sets its own notice afterwards.
    if (!fromFallback) {
        notice.value = null; ch.value = c; syncGuide.value = true; guideTick.value = guideTick.value + 1
    } else syncGuide.value = false
    load(steadySince, vlc, mp, err, reconnects, item.value.url)
}

/** Move ±delta through the channel list with wrap-around; skips locked channels. */
internal fun zapBy(
    context: Context, item: MutableState<PlayItem>, notice: MutableState<String?>,
    lockOwner: Any?, failed: MutableSet<String>, dead: MutableSet<Int>, failoverTried: BooleanArray,
    lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, ch: MutableState<ZapChannel?>,
    syncGuide: MutableState<Boolean>, guideTick: MutableState<Int>,
    steadySince: LongArray, vlc: LibVLC, mp: MediaPlayer, err: MutableState<String?>, reconnects: MutableState<Int>, delta: Int,
) {
    val list = Playback.channels
    if (list.isEmpty()) return
    // If the current stream is not in the list, the search starts from index 0.
    var idx = list.indexOfFirst { it.streamId == item.value.streamId }.coerceAtLeast(0)
    var skipped = false
    for (step in 1..list.size) {
        // The double modulo keeps negative offsets in range. For example, with size 5, idx 0,
        // delta -1 and step 1: -1 % 5 = -1, then +5 = 4, then % 5 = 4, which is the last channel.
        val next = list[((delta * step + idx) % list.size + list.size) % list.size]
        // This point is reached only after every other channel was locked, unless the list has one
        // entry. In that case skipped is false and the same channel reloads.
        if (next.streamId == item.value.streamId) {          // wrapped all the way round
            if (skipped) notice.value = context.getString(R.string.chmenu_locked)
            else zapTo(lockOwner, failed, dead, failoverTried, lockedCats, lockedChs, item, notice, ch, syncGuide, guideTick, steadySince, vlc, mp, err, reconnects, next, false)
            return
        }
        if (!isLockedCh(lockedCats, lockedChs, next)) { zapTo(lockOwner, failed, dead, failoverTried, lockedCats, lockedChs, item, notice, ch, syncGuide, guideTick, steadySince, vlc, mp, err, reconnects, next, false); return }
        skipped = true
    }
    // This point is reached when the current stream is not in the list and every channel is
    // locked.
    if (skipped) notice.value = context.getString(R.string.chmenu_locked)
}

/** Recover a live stream that keeps failing.
 *  Ladder: (1) the HLS rendition of the same stream; (2) another unlocked
 *  feed of the channel that hasn't failed yet. Returns true if a recovery
 *  was issued. The channel switch is announced via a notice. */
private fun repairLive(
    failed: MutableSet<String>, dead: MutableSet<Int>, context: Context,
    item: MutableState<PlayItem>, steadySince: LongArray, vlc: LibVLC, mp: MediaPlayer,
    err: MutableState<String?>, reconnects: MutableState<Int>,
    lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
    lockOwner: Any?, failoverTried: BooleanArray, notice: MutableState<String?>,
    ch: MutableState<ZapChannel?>, syncGuide: MutableState<Boolean>, guideTick: MutableState<Int>,
): Boolean {
    // Recovery applies only to live items with a positive stream id.
    if (!item.value.isLive) return false
    val streamId = item.value.streamId
    if (streamId <= 0) return false
    val xt = ServiceLocator.xtream
    // The current URL is marked failed first, so if it already is the HLS URL, the code goes
    // straight to step (2).
    failed.add(item.value.url)
    // (1) HLS rendition first.
    val hls = xt.liveUrlHls(streamId)
    if (hls !in failed) {
        failed.add(hls)
        item.value = item.value.copy(url = hls)
        Playback.current = item.value
        load(steadySince, vlc, mp, err, reconnects, hls)
        return true
    }
    // The stream is marked dead so the feed search below skips it.
    dead.add(streamId)
    // (2) Another feed of the channel that is neither dead nor locked.
    val next = ChannelFeeds.feeds(xt, streamId).firstOrNull { it.streamId !in dead && !isLockedCh(lockedCats, lockedChs, it) }
    if (next != null) {
        // The chosen feed is marked dead before switching, so if it fails too, the next call moves
        // on to another feed.
        dead.add(next.streamId)
        zapTo(lockOwner, failed, dead, failoverTried, lockedCats, lockedChs, item, notice, ch, syncGuide, guideTick, steadySince, vlc, mp, err, reconnects, next, true)
        // The notice is set after zapTo, because a fallback zap leaves the notice untouched.
        notice.value = context.getString(R.string.switched_to, next.name)
        return true
    }
    return false
}

/**
 * Swaps in a new URL on the current item, restarts it through load (which resets the counters),
 * and seeks only when seekTo is positive.
 */
internal fun vlcReplay(
    mp: MediaPlayer,
    item: MutableState<PlayItem>,
    steadySince: LongArray,
    vlc: LibVLC,
    err: MutableState<String?>,
    reconnects: MutableState<Int>,
    url: String,
    seekTo: Long,
) {
    item.value = item.value.copy(url = url)
    Playback.current = item.value
    load(steadySince, vlc, mp, err, reconnects, url)
    if (seekTo > 0L) mp.setTime(seekTo)
}

/**
 * Runs repair for the failed item and logs the result to the health ledger against failedItem
 * rather than the current item. When no recovery was issued, it stops buffering and keep-alive and
 * marks playback ended.
 */
internal fun vlcGiveUp(
    context: Context,
    failed: MutableSet<String>,
    dead: MutableSet<Int>,
    item: MutableState<PlayItem>,
    steadySince: LongArray,
    vlc: LibVLC,
    mp: MediaPlayer,
    err: MutableState<String?>,
    reconnects: MutableState<Int>,
    lockedCats: State<Set<String>>,
    lockedChs: State<Set<Int>>,
    lockOwner: Any?,
    failoverTried: BooleanArray,
    notice: MutableState<String?>,
    ch: MutableState<ZapChannel?>,
    syncGuide: MutableState<Boolean>,
    guideTick: MutableState<Int>,
    buffering: MutableState<Boolean>,
    keepAlive: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    failedItem: PlayItem,
) {
    val switched = repairLive(
        failed, dead, context, item, steadySince, vlc, mp, err, reconnects,
        lockedCats, lockedChs, lockOwner, failoverTried, notice, ch, syncGuide, guideTick,
    )
    // Health ledger: "fallback" when a recovery was issued, otherwise "failed".
    AppHealth.playbackFailed(
        context, failedItem, "vlc",
        if (switched) "fallback" else "failed",
        Playback.lastErrorWasNetwork, 0, "vlc_error",
    )
    if (!switched) {
        buffering.value = false
        keepAlive.value = false
        ended.value = true
    }
}

/** Fail the portal over to another server and return [failedItem]'s URL rehomed
 *  onto it, or null when nothing changed. */
internal suspend fun vlcServerMove(
    scope: CoroutineScope,
    switchingFor: MutableState<PlayItem?>,
    askingFor: MutableState<PlayItem?>,
    failedItem: PlayItem,
): String? {
    val xt = ServiceLocator.xtream
    val url = failedItem.url
    // ifBlank with a non-local return exits the whole function when no portal is set.
    val server = xt.portalUrl.ifBlank { return null }
    if (!url.startsWith("$server/")) return null
    if (!xt.failover(server) {
            scope.launch {
                switchingFor.value = failedItem
                askingFor.value = failedItem
            }
        }) return null
    val rehomed = xt.rehome(url)
    // An unchanged rehomed URL yields null, so callers see null whenever there is nothing new to
    // play.
    return rehomed.takeIf { it != url }?.let { return it }
}
