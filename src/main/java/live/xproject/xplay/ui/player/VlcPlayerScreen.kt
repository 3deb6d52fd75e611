/*
 * Plays the current Playback item with LibVLC, drawing video into a VLCVideoLayout and laying
 * overlays on top: a buffering spinner, a "trying" notice, the zap info bar, the channel bar, a
 * failure panel, a report dialog, a volume notice and the controls. Screen state lives in
 * remembered Compose state and in one-element arrays. The MediaPlayer event listener writes that
 * state, and LaunchedEffect blocks react to it by hiding overlays on timers, loading now/next
 * programmes, reading the video size and attaching subtitles. Remote keys reach the screen through
 * PlayerKeys callbacks that are installed while it holds ownership. Zapping stops the player and
 * loads a new Media, asking for a PIN first when the channel is locked. The helpers after the
 * dialogs are another form of this wiring, built on explicit state holders: volume, seeking, a
 * fuller error path with server rehoming and one delayed retry, time formatting and plain state
 * getters and setters.
 */
package live.xproject.xplay.ui.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.AppHealth
import live.xproject.xplay.core.LineLimit
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.data.prefs.RecentChannel
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Owns one LibVLC and one MediaPlayer for as long as it stays composed, and releases both when it
 * leaves. It plays whatever Playback.current holds at first composition, and zapping replaces that
 * item later.
 */
@Composable
fun VlcPlayerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // With no current item, onBack runs from a DisposableEffect rather than during composition
    // itself, and the function returns before any player is built.
    val current = Playback.current ?: run {
        DisposableEffect(Unit) { onBack(); onDispose { } }; return
    }
    // The item is kept as a MutableState object so seekByStep can read it at key-press time. The
    // `item` delegate reads and writes that same state.
    val itemState = remember { mutableStateOf(current) }
    var item by itemState

    // Created once per screen and released last, after the player, in the setup effect's
    // onDispose. The options set a 1500 ms network cache, HTTP reconnect, keep late frames instead
    // of dropping them, and stretch audio time.
    val vlc = remember {
        LibVLC(context, arrayListOf(
            "--network-caching=1500", "--http-reconnect",
            "--no-drop-late-frames", "--no-skip-frames", "--audio-time-stretch"))
    }
    // Bound to the LibVLC above. It must be released before that LibVLC.
    val player = remember { MediaPlayer(vlc) }
    // Both sets are emptied on every zap, so they start fresh for each channel.
    val warmedUrls    = remember { LinkedHashSet<String>() }
    val warmedWebUrls = remember { LinkedHashSet<String>() }
    // A one-element array, so the event listener and the callbacks can flip the flag without
    // causing recomposition. It is set true on Playing and false on a zap or a retry.
    val playerPlaying = remember { booleanArrayOf(false) }
    // Wall-clock milliseconds of the most recent zap.
    val lastZapAt = remember { longArrayOf(0L) }
    val scope = rememberCoroutineScope()
    // Identity equality, so that loading an item equal in value to the previous one still counts
    // as a change. The "trying" notice below depends on the same identity.
    var loadedItem by remember { mutableStateOf<PlayItem?>(null, referentialEqualityPolicy()) }
    // The "trying" notice shows only while this holds the very same object as `item`. A Playing
    // event clears it.
    var tryingItem by remember { mutableStateOf<PlayItem?>(null, referentialEqualityPolicy()) }

    // Starts true so the controls show on open. The auto-hide effect below hides them once
    // playback runs.
    var controlsVisible by remember { mutableStateOf(true) }
    var showBar by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // isPlaying and buffering both start true, before VLC sends its first event.
    var isPlaying by remember { mutableStateOf(true) }
    var buffering by remember { mutableStateOf(true) }
    // position and duration are milliseconds taken from VLC's TimeChanged and LengthChanged
    // events.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var seeking by remember { mutableStateOf(false) }
    // Held as an object so adjustVolume can write the notice. The effect keyed on its value clears
    // it 850 ms after each change.
    val volHintState = remember { mutableStateOf<String?>(null) }
    var volHint by volHintState
    LaunchedEffect(volHint) { if (volHint != null) { delay(850); volHint = null } }

    // Zap info bar: channel shown, visibility and a counter that restarts its timers
    var infoChannel by remember { mutableStateOf<ZapChannel?>(null) }
    var infoShown by remember { mutableStateOf(false) }
    // Each increment restarts the effects keyed on it: the 4-second hide timer, the overlay check
    // and the now/next loading.
    var infoSeq by remember { mutableStateOf(0) }
    var videoRes by remember { mutableStateOf<String?>(null) }
    // Counts Vout events since the last zap, which resets it to 0. The resolution effect ignores
    // 0.
    var voutSeq by remember { mutableStateOf(0) }
    // Reset to 0 whenever playback reaches Playing.
    val attempts = remember { intArrayOf(0) }
    var errorDetail by remember { mutableStateOf<String?>(null) }
    var infoNow by remember { mutableStateOf<PlayerProgramme?>(null) }
    var infoNext by remember { mutableStateOf<PlayerProgramme?>(null) }
    // The streamId whose programmes are in infoNow and infoNext. 0 means none are loaded yet.
    var infoKnown by remember { mutableStateOf(0) }

    // Both lock sets start empty and update with the lifecycle-aware collection.
    val lockedChs by ServiceLocator.locks.lockedChannels.collectAsStateWithLifecycle(emptySet())
    val lockedCats by ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(emptySet())
    // Channels without a category can only be checked once the lock data is loaded
    LaunchedEffect(lockedCats) {
        // Runs only when some category is locked and at least one channel has no category. Any
        // failure of the warm-up is swallowed.
        if (lockedCats.isNotEmpty() && Playback.channels.any { it.categoryId.isNullOrBlank() }) {
            runCatching { ParentalLock.warm() }
        }
    }

    // Identity token for PIN prompts. On dispose, cancelFor drops any prompt this screen still has
    // pending.
    val pinOwner = remember { Any() }
    DisposableEffect(Unit) { onDispose { ParentalLock.cancelFor(pinOwner) } }
    // Cleared on entry, so the last-channel key can only return to a channel that was zapped away
    // from inside this screen.
    DisposableEffect(Unit) {
        Playback.lastChannel = null
        onDispose { }
    }

    // Re-runs whenever the stream changes, and warms the channel feeds only for live items.
    LaunchedEffect(item.isLive, item.streamId) {
        if (item.isLive) ChannelFeeds.warm(ServiceLocator.xtream)
    }
    LaunchedEffect(item.streamId, item.isLive) {
        // Only live items with a positive streamId are recorded. The number comes from
        // Playback.channels, or 0 when the stream is not in that list.
        if (item.isLive && item.streamId > 0) {
            val num = Playback.channels.firstOrNull { it.streamId == item.streamId }?.num ?: 0
            ServiceLocator.recent.record(RecentChannel(item.streamId, item.title, num, item.logo, item.hasArchive))
        }
    }

    // A channel counts as locked when its own id is locked or its category is locked. A null
    // categoryId never matches a category lock.
    fun isLockedCh(ch: ZapChannel): Boolean =
        ch.streamId in lockedChs || ch.categoryId?.let { it in lockedCats } == true

    // True only for a locked channel while the parental lock is currently unlocked.
    fun isLockOpenCh(ch: ZapChannel): Boolean =
        isLockedCh(ch) && ParentalLock.isUnlocked()

    // Sets an absolute volume and shows the bare percentage, for example "40%".
    fun setVol(v: Int) {
        player.volume = v
        volHint = "$v%"
    }

    // Switches the screen to `ch`. It checks the lock, remembers the channel being left, resets
    // the per-channel state, shows the info bar, then stops the player and plays the new item's
    // URL.
    fun zapTo(ch: ZapChannel, unlocked: Boolean = false) {
        // A locked channel that is not currently unlocked opens a PIN prompt instead. On success,
        // the callback calls back in with unlocked = true, which skips this check.
        if (!unlocked && isLockedCh(ch) && !isLockOpenCh(ch)) {
            ParentalLock.ask(pinOwner) { zapTo(ch, true) }
            return
        }
        // Looked up from the outgoing item, before `item` is replaced. It is null when that stream
        // is not in the channel list.
        Playback.lastChannel = Playback.channels.firstOrNull { it.streamId == item.streamId }
        lastZapAt[0] = System.currentTimeMillis()
        // The warm sets, the playing flag, the resolution label, the Vout counter and the volume
        // notice all belong to the old channel.
        warmedUrls.clear(); warmedWebUrls.clear(); playerPlaying[0] = false
        // Changing the item also re-runs the effects keyed on its URL and streamId, which clear
        // `failed`, record the recent channel and warm the feeds.
        item = Playback.itemFor(ch)
        videoRes = null; voutSeq = 0; volHint = null
        // The increment restarts the 4-second hide timer and the now/next loading for `ch`.
        infoChannel = ch; infoShown = true; infoSeq++
        player.stop()
        // The Media is released right after it is assigned to the player, the same pattern the
        // setup effect uses.
        val media = Media(vlc, Uri.parse(item.url))
        player.media = media
        media.release()
        player.play()
    }

    // Identity token for PlayerKeys. The callbacks below stay installed between claim and release.
    val keysOwner = remember { Any() }
    DisposableEffect(Unit) {
        PlayerKeys.claim(keysOwner)
        // Opens the channel bar only for a live, non-failed stream with more than one channel.
        // Otherwise the key just shows the controls.
        PlayerKeys.onChannelBar = {
            if (!failed && item.isLive && Playback.channels.size > 1) showBar = true else controlsVisible = true
        }
        PlayerKeys.onChannel = { step ->
            if (item.isLive && !showBar && !failed) {
                val list = Playback.channels
                val idx = list.indexOfFirst { it.streamId == item.streamId }
                // The index wraps with mod. With 5 channels, idx 4 and step +1 give 5.mod(5) = 0,
                // the first channel, and idx 0 with step -1 gives 4. Nothing happens when the
                // current stream is not in the list.
                if (idx >= 0 && list.size > 1) zapTo(list[(idx + step).mod(list.size)])
            }
        }
        PlayerKeys.onLastChannel = {
            if (item.isLive && !showBar && !failed) {
                // Does nothing when no channel was left yet on this screen.
                Playback.lastChannel?.let { zapTo(it) }
            }
        }
        // The keys send a direction (±1): 10 % volume steps and 30 s seeks.
        PlayerKeys.onVolume = { adjustVolume(player, volHintState, it) }
        // seekByStep reads the item through itemState, so it always sees the item current at key
        // time.
        PlayerKeys.onSeek = { seekByStep(player, itemState, it) }
        PlayerKeys.onShowControls = { controlsVisible = true }
        onDispose { PlayerKeys.release(keysOwner) }
    }
    // While the channel bar is open, Back closes it before any outer handler sees the key.
    BackHandler(showBar) { showBar = false }
    LaunchedEffect(controlsVisible, item.isLive, showBar, failed) {
        // Writes the shared key flags only while this screen still owns PlayerKeys.
        if (!PlayerKeys.owns(keysOwner)) return@LaunchedEffect
        // "watching" holds only when no controls, channel bar or failure panel are on screen.
        PlayerKeys.watching = !controlsVisible && !showBar && !failed
        PlayerKeys.isLive = item.isLive
    }

    // Hides the info bar 4 seconds after each zap. A new zap changes infoSeq, which cancels and
    // restarts the wait.
    LaunchedEffect(infoSeq) { if (infoShown) { delay(4000); infoShown = false } }
    // True while a PIN prompt is waiting for input.
    val pinAsk = ParentalLock.pending != null
    LaunchedEffect(infoSeq, controlsVisible, showBar, failed, pinAsk) {
        // Any overlay hides the info bar at once. Because infoShown stays false, the bar does not
        // return until the next zap.
        if (controlsVisible || showBar || failed || pinAsk) infoShown = false
    }
    val infoVisible = infoShown && !controlsVisible && !showBar && !failed && !pinAsk && item.isLive
    BackHandler(infoVisible) { infoShown = false }
    // Now/next for the info bar: cached EPG first, otherwise fetch after a short pause
    LaunchedEffect(infoSeq) {
        val ch = infoChannel
        // Skipped when the bar is already hidden or no channel is set.
        if (!infoShown || ch == null) return@LaunchedEffect
        // The old programmes are cleared and marked unknown first, so the bar never shows the
        // previous channel's titles.
        infoNow = null; infoNext = null; infoKnown = 0
        val repo = ServiceLocator.xtream
        // The cached list is used when it is fresh. Otherwise the effect waits 350 ms before
        // fetching, and a further zap inside that pause cancels the effect before any request is
        // made.
        val list = ZapEpg.fresh(repo, ch.streamId) ?: run {
            delay(350)
            ZapEpg.fetch(repo, ch.streamId)
        }
        // "Now" is taken in Unix seconds, as the programme list expects.
        val (now, next) = ZapEpg.nowNext(list, System.currentTimeMillis() / 1000)
        // infoKnown records which channel the now/next values belong to. The bar below uses them
        // only for that channel.
        infoNow = now; infoNext = next; infoKnown = ch.streamId
    }
    // Runs after each Vout bump. It waits one second, then builds a label from the current video
    // track's width and height. A missing track or any exception gives null.
    LaunchedEffect(voutSeq) {
        if (voutSeq == 0) return@LaunchedEffect
        delay(1000)
        videoRes = runCatching {
            player.currentVideoTrack?.let { resolutionLabel(it.width, it.height) }
        }.getOrNull()
    }

    // Holds (active, max) connections when the line limit was hit. It is checked each time
    // `failed` turns true and cleared when it turns false.
    var atLimit by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    LaunchedEffect(failed) { atLimit = if (failed) LineLimit.check() else null }
    var reportOpen by remember { mutableStateOf(false) }
    // Every key event bumps this counter, which restarts the auto-hide timer.
    var lastInput by remember { mutableStateOf(0) }
    val onTv = isTv()
    // The controls hide after 8 s on TV and 3 s elsewhere. This happens only while playing and not
    // failed, so a paused player keeps them up.
    LaunchedEffect(controlsVisible, isPlaying, lastInput, failed) {
        if (controlsVisible && isPlaying && !failed) {
            delay(if (onTv) 8000L else 3000L)
            controlsVisible = false
        }
    }
    // A new URL clears the failure panel.
    LaunchedEffect(item.url) { failed = false }

    // The listener is set before play() so no early event is missed.
    DisposableEffect(Unit) {
        player.setEventListener { e ->
            when (e.type) {
                // A buffering event below 100 percent shows the spinner. Reaching 100 percent
                // hides it.
                MediaPlayer.Event.Buffering -> buffering = e.buffering < 100f
                MediaPlayer.Event.Playing -> {
                    isPlaying = true; buffering = false; playerPlaying[0] = true
                    // Marks the item that actually started, clears the "trying" notice and resets
                    // the attempt count.
                    loadedItem = item; tryingItem = null; attempts[0] = 0
                }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> isPlaying = false
                // Position updates are skipped while the slider is being dragged, so the thumb
                // does not jump back.
                MediaPlayer.Event.TimeChanged -> if (!seeking) position = e.timeChanged
                MediaPlayer.Event.LengthChanged -> duration = e.lengthChanged
                // Only a Vout event with at least one output counts. It triggers the resolution
                // read.
                MediaPlayer.Event.Vout -> if (e.voutCount > 0) voutSeq++
                MediaPlayer.Event.EncounteredError -> { failed = true; buffering = false }
                else -> {}
            }
        }
        // Starts the item as it was at first composition. Later items are loaded by zapTo.
        val media = Media(vlc, Uri.parse(item.url))
        player.media = media
        media.release()
        player.play()
        // The listener is removed first so no event writes state afterwards. Then the player is
        // stopped, detached from the views and released, and the LibVLC is released last.
        onDispose {
            player.setEventListener(null)
            player.stop()
            player.detachViews()
            player.release()
            vlc.release()
        }
    }

    // External subtitles for movies and episodes, loaded from the server's subs endpoint
    LaunchedEffect(Unit) {
        // Subtitles are skipped when the preference is "off" or the item is neither a movie
        // ("vod") nor a series episode.
        val lang = ServiceLocator.appPrefs.subtitleLangOnce()
        val type = item.contentType
        if (lang == "off" || (type != "vod" && type != "series")) return@LaunchedEffect
        // The subtitle endpoint is everything up to and including the first "/tv/", followed by
        // subs.php. If "/tv/" starts at index 20, the base is the first 24 characters plus
        // "subs.php".
        val cut = item.url.indexOf("/tv/")
        // When "/tv/" is missing (-1) or at index 0, no subtitles are added.
        if (cut <= 0) return@LaunchedEffect
        val base = item.url.substring(0, cut + 4) + "subs.php"
        val query = if (type == "series") {
            // episodeId is split on "_" and needs at least three parts. For example, "a_2_5" gives
            // s=2&e=5. Fewer parts add nothing.
            val parts = (item.episodeId ?: "").split("_")
            if (parts.size >= 3) "type=series&id=${item.contentId}&s=${parts[1]}&e=${parts[2]}&lang=$lang" else null
        } else {
            "type=movie&id=${item.contentId}&lang=$lang"
        }
        if (query == null) return@LaunchedEffect
        // After a 1.5-second pause the built URL is added as a selected slave. Any failure is
        // ignored.
        delay(1500)
        runCatching { player.addSlave(0, Uri.parse("$base?$query"), true) }
    }

    // Returning false from onKeyEvent lets keys pass on after bumping lastInput. A tap anywhere
    // toggles the controls.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black)
            .onKeyEvent { lastInput++; false }
            .clickable { controlsVisible = !controlsVisible },
        contentAlignment = Alignment.Center,
    ) {
        // The factory runs once. It attaches the player to the new layout, and the setup effect
        // detaches it on dispose.
        AndroidView(
            factory = { ctx -> VLCVideoLayout(ctx).also { player.attachViews(it, null, true, false) } },
            modifier = Modifier.fillMaxSize(),
        )
        if (buffering && !failed) CircularProgressIndicator(color = XBlue)

        // Identity comparison: the notice is tied to the one item object being tried, not to an
        // equal copy.
        if (tryingItem === item && !failed) {
            Box(
                Modifier.align(Alignment.Center).padding(top = 110.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(stringResource(R.string.server_trying), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        AnimatedVisibility(
            visible = infoVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            infoChannel?.let { ch ->
                val same = ch.streamId == item.streamId
                // The programmes are passed only when they were loaded for this channel and it is
                // still the one playing. The resolution is passed only for the playing channel.
                val known = same && infoKnown == ch.streamId
                ZapInfoBar(ch, if (known) infoNow else null, if (known) infoNext else null, known,
                    if (same) videoRes else null)
            }
        }

        if (showBar && item.isLive && !failed) {
            // The callbacks, in order: a chosen channel closes the bar and zaps to it, the second
            // closes it and shows the controls, the third just closes it. The lock checks are
            // passed through for drawing.
            ChannelBar(
                Playback.channels,
                item.streamId,
                { ch -> showBar = false; zapTo(ch) },
                { showBar = false; controlsVisible = true },
                { showBar = false },
                ::isLockedCh,
                ::isLockOpenCh,
            )
        }

        if (failed) {
            PlaybackFailed(
                stringResource(if (Playback.lastErrorWasNetwork) R.string.play_failed_network else R.string.play_failed_stream),
                item.title,
                item.isLive,
                {
                    // Retry clears the failure and shows buffering, then restarts the same media
                    // with stop and play.
                    playerPlaying[0] = false
                    failed = false; buffering = true
                    player.stop(); player.play()
                },
                { reportOpen = true },
                onBack,
                atLimit,
            )
        }

        if (reportOpen) {
            ReportDialog(
                item.title,
                { reportOpen = false },
                { code ->
                    reportOpen = false
                    // The dialog closes first, then the chosen code is reported with the item's
                    // streamId and title.
                    StreamReport.report(item.streamId, item.title, code)
                },
            )
        }

        // Volume OSD
        volHint?.let { hint ->
            Box(
                Modifier.align(Alignment.Center)
                    .background(Color(0xAA000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Text(hint, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Top bar, play/pause button and, for VOD, the seek bar
        if (controlsVisible && !failed) {
            // The top bar holds the back button, the title and the subtitle, plus a fixed "VLC"
            // label.
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopStart).background(Color(0x99000000)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).tvFocusBorder(22).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.ArrowBack, "Back", tint = Color.White) }
                Spacer(Modifier.width(6.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (!item.subtitle.isNullOrBlank()) {
                        // On live items the subtitle is prefixed "Now: ". On other items it shows
                        // as is.
                        Text(if (item.isLive) "Now: ${item.subtitle}" else item.subtitle!!, color = XBlueBright, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Text("VLC", color = XBlueBright, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            Box(
                Modifier.size(70.dp).clip(CircleShape).background(Color(0x552B6FF0)).tvFocusBorder(35)
                    .clickable {
                        // The choice comes from the player's own isPlaying, not the Compose state.
                        // Resuming also hides the controls.
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            player.play()
                            controlsVisible = false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    "Play/Pause",
                    modifier = Modifier.size(38.dp),
                    tint = Color.White,
                )
            }

            // The seek bar appears only for non-live items once VLC has reported a length.
            if (!item.isLive && duration > 0L) {
                Column(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0x99000000))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    // Dragging sets `seeking` so TimeChanged leaves `position` alone. On release
                    // the player seeks to `position` and `seeking` clears.
                    Slider(
                        value = position.coerceAtLeast(0L).toFloat(),
                        onValueChange = { seeking = true; position = it.toLong() },
                        valueRange = 0f..duration.toFloat(),
                        onValueChangeFinished = { player.time = position; seeking = false },
                        colors = SliderDefaults.colors(thumbColor = XBlue, activeTrackColor = XBlue),
                    )
                    Row(Modifier.fillMaxWidth()) {
                        Text(fmt(position), color = Color.White, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(fmt(duration), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shown when a stream can't be played: [message] and the title, the retry, the report (live only)
 * and the way back. At the account's line limit ([atLimit] = active to max) the limit is named
 * instead, as the likely cause.
 */
@Composable
internal fun PlaybackFailed(message: String, title: String, isLive: Boolean, onRetry: () -> Unit, onReport: () -> Unit,
                            onBack: () -> Unit, atLimit: Pair<Int, Int>?) {
    val retryFocus = remember { FocusRequester() }
    // The retry takes the remote's focus; it may not be placed yet on the first frame.
    LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
    Column(
        Modifier.fillMaxSize().background(Color(0xE6000000)).padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        // The limit notice replaces the message. For example, atLimit = (2, 2) appends " (2/2)".
        if (atLimit != null) {
            Text(stringResource(R.string.limit_reached) + " (${atLimit.first}/${atLimit.second})", color = Color(0xFFFF5A5A), fontSize = 14.sp)
            Text(stringResource(R.string.limit_hint), color = Color(0xFFB9C4DC), fontSize = 13.sp, textAlign = TextAlign.Center)
        } else {
            Text(message, color = Color(0xFFB9C4DC), fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onRetry, Modifier.focusRequester(retryFocus).tvFocusBorder(20), colors = ButtonDefaults.buttonColors(containerColor = XBlue)) {
                Text(stringResource(R.string.retry))
            }
            // The Report button appears only for live streams.
            if (isLive) OutlinedButton(onReport, Modifier.tvFocusBorder(20)) { Text("Report", color = Color.White) }
            OutlinedButton(onBack, Modifier.tvFocusBorder(20)) { Text(stringResource(R.string.back), color = Color.White) }
        }
    }
}

/** The kinds of fault a viewer can report, as (code, label). */
private val REPORT_CODES = listOf(
    "no_picture" to "No picture", "no_sound" to "No sound", "buffering" to "Keeps buffering",
    "wrong_channel" to "Wrong channel", "other" to "Something else",
)

/** Asks what is wrong with the stream [title]; [onSend] gets the chosen code. */
@Composable
internal fun ReportDialog(title: String, onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // The only button is Cancel, which dismisses the dialog. Choosing a reason does not close the
    // dialog itself; the caller does that in onSend.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                // Each reason is a focusable row that sends its code when clicked.
                REPORT_CODES.forEach { (code, label) ->
                    Text(label, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).tvFocusBorder(8)
                        .clickable { onSend(code) }.padding(horizontal = 8.dp, vertical = 12.dp), fontSize = 15.sp)
                }
            }
        },
    )
}

// VLC player screen helpers: volume, seeking, zapping between channels,
// and the media player event handling and setup.

private fun adjustVolume(player: MediaPlayer, notice: MutableState<String?>, step: Int) {
    // A negative volume from VLC is treated as 100.
    val cur = player.getVolume().let { if (it < 0) 100 else it }
    // Each step moves the volume by 10, clamped to 0..100. At 95, +1 gives 100; at 5, -1 gives 0.
    val next = (cur + step * 10).coerceIn(0, 100)
    player.setVolume(next); setNotice(notice, "Volume $next%")
}

private fun seekByStep(player: MediaPlayer, playItem: MutableState<PlayItem>, dir: Int) {
    // Only non-live items seek. The jump is 30 s per step and never goes below 0: at 10 s, one
    // step back lands on 0.
    if (!readCurrentItem(playItem).isLive)
        player.setTime((player.getTime() + dir * 30_000L).coerceAtLeast(0L))
}

/**
 * Zaps by `direction` only for a live item while zapping is not blocked and playback has not
 * failed.
 */
private fun zapOnTick(context: Context, playItem: MutableState<PlayItem>, zapBlocked: MutableState<Boolean>, failed: MutableState<Boolean>, notice: MutableState<String?>, lockOwner: Any, triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>, failoverTried: BooleanArray, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, infoChannel: MutableState<ZapChannel?>, infoShown: MutableState<Boolean>, infoSeq: MutableState<Int>, stallSince: LongArray, vlc: LibVLC, player: MediaPlayer, videoRes: MutableState<String?>, voutSeq: MutableState<Int>, direction: Int) {
    val live = readCurrentItem(playItem).isLive
    if (!(live && !readBoolean(zapBlocked) && !readBoolean(failed))) return
    zapBy(context, playItem, notice, lockOwner, triedUrls, triedFeeds, failoverTried, lockedCats, lockedChs, infoChannel, infoShown, infoSeq, stallSince, vlc, player, videoRes, voutSeq, delta = direction)
}

/**
 * Installs the event listener, then starts the current item with hardware decoding, a 1500 ms
 * network cache and a fixed user agent, resumes any saved position and returns the matching
 * dispose. The listener tracks stalls in stallSince, allows one delayed retry per item through
 * retryPending, and rehomes the URL first on error.
 */
private fun DisposableEffectScope.setupPlayer(player: MediaPlayer, vlc: LibVLC, stallSince: LongArray, retryPending: BooleanArray, voutEvents: IntArray, context: Context, onEnded: () -> Unit, scope: CoroutineScope, isPlaying: MutableState<Boolean>, isBuffering: MutableState<Boolean>, isSeeking: MutableState<Boolean>, positionMs: MutableLongState, lengthMs: MutableLongState, voutCount: MutableState<Int>, playItem: MutableState<PlayItem>, activeItem: MutableState<PlayItem?>, showFailed: MutableState<Boolean>, lastItem: MutableState<PlayItem?>, replayNotice: MutableState<String?>, retryItem: MutableState<PlayItem?>, notice: MutableState<String?>, triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, lockOwner: Any, infoChannel: MutableState<ZapChannel?>, infoShown: MutableState<Boolean>, infoSeq: MutableState<Int>): DisposableEffectResult {
    player.setEventListener { event ->
        when (event.type) {
            // While buffering, the stall timer is reset to 0.
            MediaPlayer.Event.Buffering -> { setBuffering(isBuffering, event.buffering < 100f); if (readBoolean(isBuffering)) stallSince[0] = 0L }
            MediaPlayer.Event.Playing -> { setPlaying(isPlaying, true); setBuffering(isBuffering, false) }
            // Pausing also resets the stall timer.
            MediaPlayer.Event.Paused -> { setPlaying(isPlaying, false); stallSince[0] = 0L }
            MediaPlayer.Event.LengthChanged -> setLengthMs(lengthMs, player.getLength())
            // The first frame output marks the current item as the active one and publishes the
            // running Vout count.
            MediaPlayer.Event.Vout -> if (event.getVoutCount() > 0) { setVoutCount(voutCount, ++voutEvents[0]); setActiveItem(activeItem, readCurrentItem(playItem)) }
            // The first tick after a reset starts the timer. Once a retry is pending and more than
            // 60,000 ms have passed since that start, retryPending clears, so a later error may
            // retry again.
            MediaPlayer.Event.TimeChanged -> { if (!readBoolean(isSeeking)) setPositionMs(positionMs, player.getTime()); val now = SystemClock.elapsedRealtime(); val since = stallSince[0]; if (since == 0L) stallSince[0] = now else if (retryPending[0] && now - since > 60_000L) retryPending[0] = false }
            // Only items that are not live are handled. endedWithoutPlaying gets whether video was
            // shown for this very item and the current time. A true result records a playback
            // failure and shows the panel; otherwise onEnded runs.
            MediaPlayer.Event.EndReached -> { val item = readCurrentItem(playItem); if (!item.isLive) { if (endedWithoutPlaying(item.isLive, readActiveItem(activeItem) === item, player.getTime())) { AppHealth.playbackFailed(context, item, "vlc", "failed", Playback.lastErrorWasNetwork, 0, "vlc_ended_at_start"); setBuffering(isBuffering, false); setPlaying(isPlaying, false); setFailed(showFailed, true) } else onEnded() } }
            MediaPlayer.Event.EncounteredError -> {
                val item = readCurrentItem(playItem)
                // An error is handled only when lastItem is not this same item object.
                if (readLastItem(lastItem) !== item) {
                    stallSince[0] = 0L
                    val xtream = ServiceLocator.xtream
                    // Offline items keep their URL. Others are rehomed to the current server.
                    val url = if (item.offline) item.url else xtream.rehome(item.url)
                    // A different URL replays at once, at the same position for VOD and at 0 for
                    // live.
                    if (url != item.url) { vlcReplay(player, playItem, stallSince, vlc, replayNotice, voutCount, url, if (!item.isLive) player.getTime() else 0L) }
                    else if (!retryPending[0] && !item.offline) { retryPending[0] = true; setLastItem(lastItem, item); setBuffering(isBuffering, true); val at = if (item.isLive) 0L else player.getTime(); scope.launch { playItemRetry(item, at, retryItem, playItem, player, stallSince, vlc, replayNotice, voutCount) } }
                    else vlcGiveUp(context, triedUrls, triedFeeds, playItem, stallSince, vlc, player, replayNotice, voutCount, lockedCats, lockedChs, lockOwner, retryPending, notice, infoChannel, infoShown, infoSeq, isBuffering, isPlaying, showFailed, item)
                }
            }
        }
    }
    val current = readCurrentItem(playItem)
    val media = Media(vlc, Uri.parse(current.url)).apply {
        // Hardware decoding is enabled but not forced.
        setHWDecoderEnabled(true, false)
        addOption(":network-caching=1500")
        addOption(":http-user-agent=XPlay")
    }
    player.setMedia(media); media.release(); player.play()
    // The saved start position is applied after play(), and only for items that are not live.
    if (current.startPositionMs > 0L && !current.isLive) player.setTime(current.startPositionMs)
    // The listener is removed first. Then the player is stopped, its media released, the player
    // released and the LibVLC released last.
    return onDispose { player.setEventListener(null); player.stop(); player.getMedia()?.release(); player.release(); vlc.release() }
}

/**
 * Clears the failure and shows buffering. retryPending is reset so a new error may retry again.
 * Errors from stop and play are ignored.
 */
private fun restartPlayback(retryPending: BooleanArray, scope: BoxScope, showFailed: MutableState<Boolean>, isBuffering: MutableState<Boolean>, player: MediaPlayer) { setFailed(showFailed, false); setBuffering(isBuffering, true); retryPending[0] = false; runCatching { player.stop(); player.play() } }
/**
 * Seeks to the slider position, then ends the drag.
 */
private fun finishSeek(player: MediaPlayer, positionMs: MutableLongState, seeking: MutableState<Boolean>) { val ms = readPositionMs(positionMs); player.setTime(ms); setSeeking(seeking, false) }
/**
 * Formats milliseconds as m:ss, or h:mm:ss from one hour up. Zero or negative gives "0:00", 65,000
 * gives "1:05" and 3,725,000 gives "1:02:05".
 */
internal fun fmt(ms: Long): String {
    if (ms <= 0L) return "0:00"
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
internal fun readCurrentItem(state: MutableState<PlayItem>): PlayItem = state.value
private fun readActiveItem(state: MutableState<PlayItem?>): PlayItem? = state.value
private fun readLastItem(state: MutableState<PlayItem?>): PlayItem? = state.value
private fun readPositionMs(state: MutableLongState): Long = state.longValue
private fun setBuffering(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFailed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSeeking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setVoutCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readPair(state: MutableState<Pair<Int, Int>>): Pair<Int, Int> = state.value
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readInt(state: MutableState<Int>): Int = state.value
private fun setInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readChannelIds(state: State<Set<Int>>): Set<Int> = state.value
private fun readChannelTags(state: State<Set<String>>): Set<String> = state.value
private fun writePair(state: MutableState<Pair<Int, Int>>, value: Pair<Int, Int>) { state.value = value }
/**
 * The one retry after an error: a short pause, then [item] again from [at], marked as being tried.
 * If another item is playing by then, nothing is done.
 */
private suspend fun playItemRetry(item: PlayItem, at: Long, retryItem: MutableState<PlayItem?>, playItem: MutableState<PlayItem>, player: MediaPlayer, stallSince: LongArray, vlc: LibVLC, replayNotice: MutableState<String?>, voutCount: MutableState<Int>) {
    // The 1.5-second pause comes before the retry.
    delay(1500)
    // Identity check: if a zap replaced the item meanwhile, the retry is dropped.
    if (readCurrentItem(playItem) !== item) return
    // Marks this item as the one being tried before it plays again.
    setRetryItem(retryItem, item)
    vlcReplay(player, playItem, stallSince, vlc, replayNotice, voutCount, item.url, at)
}

/** Fails the portal over to another server; [moved] tells whether [item] now plays from elsewhere. */
private suspend fun vlcServerMoveMoved(item: PlayItem, moved: MutableState<Boolean>, busy: MutableState<Boolean>) {
    val xt = ServiceLocator.xtream
    // busy stays true for the whole move, and the finally block clears it even when the coroutine
    // is cancelled.
    setBoolean(busy, true)
    try {
        // moved is true only when failover reports success and rehoming now gives a URL different
        // from the item's. An exception from failover counts as false.
        setBoolean(moved, runCatching { xt.failover(xt.portalUrl) }.getOrDefault(false) && xt.rehome(item.url) != item.url)
    } finally {
        setBoolean(busy, false)
    }
}

// Launches the server move for [item] in [scope].
private fun launchServerMove(scope: CoroutineScope, item: PlayItem, moved: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // Runs as fire and forget, so it ends when `scope` is cancelled.
    scope.launch { vlcServerMoveMoved(item, moved, busy) }
}
