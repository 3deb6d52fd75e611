/*
 * Plays one queued item in ExoPlayer, or on a cast receiver once a session opens, and keeps dozens
 * of remembered states for the overlays, timers and recovery bookkeeping. Those states are passed
 * as plain parameters to the top-level helpers below, which read and write them directly rather
 * than through a view model. Every change of item goes through load, which sets the item,
 * Playback.current and the cast resume point, then starts the new media on the transport in use.
 * Channel changes pass through switchChannel, which asks the PIN for locked channels and clears
 * the tried URLs, feeds and failover flag unless it is a fallback. Errors go from the player
 * listener to the server move and then playerScreenAfterRetries, which tries another feed, the VLC
 * engine or the failure panel in that order.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.AppHealth
import live.xproject.xplay.core.DownloadUtil
import live.xproject.xplay.core.LineLimit
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.data.prefs.RecentChannel
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright

/**
 * The in-app player (ExoPlayer): the stream of [Playback.current], the controls overlay, the
 * channel bar and zap for live TV (remote keys through [PlayerKeys]), catch-up and start over, the
 * next episode, casting, and recovery from failures. [onOpenVlc] hands a stream ExoPlayer can't
 * open to the VLC engine.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(onBack: () -> Unit, onOpenVlc: () -> Unit) {
    // The context builds the players, reads system services and formats strings; as an Activity it
    // also reaches the window.
    val context = LocalContext.current
    // Nothing queued to play: leave from an effect, as the VLC screen does.
    val start = Playback.current ?: run {
        // The early return means no player, listener or effect below is ever created for a missing
        // item; onBack runs once, when the effect first starts.
        DisposableEffect(Unit) { onBack(); onDispose { } }; return
    }
    // Null when the context is not an Activity; the keep-screen-on flag is then skipped, and the
    // listener receives null.
    val activity = context as? Activity
    val repo = ServiceLocator.xtream
    val scope = rememberCoroutineScope()
    // Identity equality: the failover bookkeeping tells items apart by instance.
    val item = remember { mutableStateOf(start, referentialEqualityPolicy()) }
    // A counter, not a time: each key press bumps it, which makes it a fresh key for the hide
    // timer further down.
    val lastInput = remember { mutableStateOf(0) }
    val controlsVisible = remember { mutableStateOf(true) }
    val showBar = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(true) }
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // Read by the live badge; true also when the offset is unknown, so non-live media never shows
    // "timeshift".
    val atLiveEdge = remember { mutableStateOf(true) }
    val epgNow = remember { mutableStateOf<PlayerProgramme?>(null) }
    val epgList = remember { mutableStateOf(emptyList<PlayerProgramme>()) }
    // The stream id the guide in epgList belongs to, 0 while none is loaded; the info bar uses it
    // to tell whether the guide matches its channel.
    val epgFor = remember { mutableIntStateOf(0) }
    val showReport = remember { mutableStateOf(false) }
    val casting = remember { mutableStateOf(false) }
    val showCast = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val picFormat = remember { mutableStateOf(PictureFormat.FIT) }
    val boostIdx = remember { mutableIntStateOf(0) }
    val showInfo = remember { mutableStateOf(false) }
    val audioOnly = remember { mutableStateOf(false) }
    val speed = remember { mutableFloatStateOf(1f) }
    val sleepMin = remember { mutableIntStateOf(0) }
    val zapName = remember { mutableStateOf<String?>(null) }
    // The live channel to return to while its catch-up plays; null when playing live.
    val catchup = remember { mutableStateOf<ZapChannel?>(null) }
    val infoChannel = remember { mutableStateOf<ZapChannel?>(null) }
    val infoShown = remember { mutableStateOf(false) }
    // Bumped on each zap; its change restarts the 4 s effect that hides the info bar.
    val infoSeq = remember { mutableIntStateOf(0) }
    val videoRes = remember { mutableStateOf<String?>(null) }
    val feeds = remember { mutableStateOf(emptyList<ZapChannel>()) }
    val showFeeds = remember { mutableStateOf(false) }
    // The episode offered next; the card shows while it is non-null, and it plays on its own 10 s
    // after being set.
    val upNext = remember { mutableStateOf<PlayItem?>(null) }
    // A failure message; while non-null, the spinner, controls and channel bar stay hidden and the
    // failure panel shows.
    val failure = remember { mutableStateOf<String?>(null) }
    // Set to the item whose server move is running; compared by identity, so a replayed copy of it
    // counts as a different item.
    val switchingFor = remember { mutableStateOf<PlayItem?>(null) }
    // The item for which the server search asks the user; while it equals the item playing, the
    // "trying another server" notice shows.
    val askingFor = remember { mutableStateOf<PlayItem?>(null) }
    // Up to four typed digits; non-empty text shows in the top corner and starts the 1.5 s wait
    // below.
    val digits = remember { mutableStateOf("") }
    // Plain arrays for the bookkeeping that needs no redraw.
    val retries = remember { intArrayOf(0) }
    // Whole seconds of the cast receiver's position, refreshed every 500 ms while casting; the
    // local player seeks there when the cast session ends.
    val castProgress = remember { intArrayOf(0) }
    val failoverTried = remember { booleanArrayOf(false) }
    // elapsedRealtime in ms of the first poll tick of the current playing stretch, 0 when not
    // playing; the poll uses it to time one steady minute.
    val steadySince = remember { longArrayOf(0L) }
    val triedUrls = remember { HashSet<String>() }
    val triedFeeds = remember { HashSet<Int>() }
    // An identity token: ParentalLock.ask receives it so the PIN request can be tied to this
    // screen.
    val lockOwner = remember { Any() }
    // The token PlayerKeys.claim takes; the shared flags are only written while PlayerKeys.owns
    // returns true for it.
    val keysOwner = remember { Any() }
    val lockedChs = ServiceLocator.locks.lockedChannels.collectAsStateWithLifecycle(emptySet())
    val lockedCats = ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(emptySet())
    // The stream id being recorded, handed to the controls overlay.
    val recordingActive = RecordingController.activeStreamId.collectAsStateWithLifecycle()

    // One source for online and downloaded media: the download cache, read-only, over HTTP.
    val player = remember {
        // The 10 s back and 30 s forward steps are what seekBack and seekForward use for the
        // remote's seek keys.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DownloadUtil.cacheDataSourceFactory(context)))
            .setSeekBackIncrementMs(10_000L).setSeekForwardIncrementMs(30_000L)
            .build()
    }
    // Without Google Play services there is no cast context: no cast player, no cast button.
    val castContext = remember { runCatching { CastContext.getSharedInstance(context) }.getOrNull() }
    // A failure to build the cast player is swallowed too; casting then stays off for this screen.
    val castPlayer = remember { castContext?.let { runCatching { CastPlayer(it) }.getOrNull() } }
    // Remembered once, so the same listener instance is added at start and handed to the release
    // effect; it receives the states it changes on playback events.
    val listener = remember {
        PlayerListener(retries, context, isPlaying, zapName, buffering, catchup, repo, item, castPlayer, player,
            casting, castProgress, videoRes, upNext, activity, switchingFor, failoverTried, onOpenVlc, triedUrls,
            triedFeeds, lockedCats, lockedChs, lockOwner, infoChannel, infoShown, infoSeq, failure, steadySince,
            scope, askingFor)
    }
    // The listener is added before prepare so the first state and error events reach it; live
    // starts at 0 and anything else from the item's resume position.
    DisposableEffect(Unit) {
        player.addListener(listener)
        player.setMediaItem(mediaItemOf(start), if (start.isLive) 0L else start.startPositionMs)
        player.prepare()
        player.play()
        PlayerReleaseEffect(castPlayer, player, listener, item, casting)
    }
    // Keyed on castPlayer, which is remembered and so never changes; it runs once, with no work
    // when casting is unavailable.
    DisposableEffect(castPlayer) {
        // The receiver refusing the stream ends casting; the local player takes over.
        val refused = object : Player.Listener {
            // The remote failure ends casting here; the local player resumes at the position it
            // was paused at.
            override fun onPlayerError(error: PlaybackException) { castPlayer?.stop(); casting.value = false; player.play() }
        }
        castPlayer?.let { cp ->
            cp.addListener(refused)
            cp.setSessionAvailabilityListener(object : SessionAvailabilityListener {
                // The item moves to the receiver where it is, and comes back where the receiver left it.
                override fun onCastSessionAvailable() {
                    // Live has no position worth carrying, so the receiver starts it at 0; a film
                    // keeps its place.
                    val pos = if (item.value.isLive) 0L else player.currentPosition
                    player.pause()
                    casting.value = true
                    cp.setMediaItem(mediaItemOf(item.value), pos)
                    cp.prepare(); cp.play()
                }
                override fun onCastSessionUnavailable() {
                    casting.value = false
                    // castProgress holds whole seconds, so a film resumes up to a second early: 95
                    // in the array seeks to 95,000 ms.
                    if (!item.value.isLive) player.seekTo(castProgress[0] * 1000L)
                    player.play()
                }
            })
        }
        CastReleaseEffect(null, this, castPlayer, refused, castContext)
    }
    DisposableEffect(Unit) {
        // The flag keeps the display awake while the player is shown; the effect's cleanup comes
        // from KeepScreenOnEffect.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnEffect(activity?.window)
    }
    DisposableEffect(Unit) { ParentalLockReleaseEffect(lockOwner) }
    DisposableEffect(Unit) { LastChannelDisposable() }

    // Local shorthands that bundle the screen's states, so the key callbacks and the channel bar
    // pass only a step or a channel.
    fun zapStep(step: Int) = zapBy(context, item, zapName, lockOwner, triedUrls, triedFeeds, failoverTried, repo,
        lockedCats, lockedChs, catchup, infoChannel, infoShown, infoSeq, castPlayer, player, casting, castProgress,
        videoRes, step)
    fun zapToChannel(ch: ZapChannel) = zapTo(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats,
        lockedChs, catchup, item, zapName, infoChannel, infoShown, infoSeq, castPlayer, player, casting, castProgress,
        context, videoRes, ch)
    // Built each composition from the current states; the typed-number effect calls it with a
    // channel index.
    val selectIndex = SelectIndexAction(zapName, isPlaying, buffering, context, catchup, lockOwner, triedUrls,
        triedFeeds, failoverTried, repo, lockedCats, lockedChs, casting, videoRes, upNext, infoSeq, castPlayer,
        player, item, castProgress, failure)

    DisposableEffect(Unit) {
        // Claiming first makes this screen the owner that the later owns check accepts.
        PlayerKeys.claim(keysOwner)
        // Registered once; they read the states when called.
        PlayerKeys.onShowControls = { controlsVisible.value = true }
        // The bar needs a live item, no failure and more than one channel to pick from; in any
        // other case the key shows the controls instead.
        PlayerKeys.onChannelBar = {
            if (failure.value == null && item.value.isLive && Playback.channels.size > 1) showBar.value = true
            else controlsVisible.value = true
        }
        // Channel keys zap only live TV and only while the bar is closed.
        PlayerKeys.onChannel = { step -> if (item.value.isLive && !showBar.value) zapStep(step) }
        // Playback.lastChannel is set by switchChannel when a live channel is left for another
        // one.
        PlayerKeys.onLastChannel = { if (item.value.isLive) Playback.lastChannel?.let { zapToChannel(it) } }
        // The keys send a direction: the device volume steps, films seek by the transport's steps.
        PlayerKeys.onVolume = { dir ->
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.adjustStreamVolume(
                AudioManager.STREAM_MUSIC, if (dir > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI)
        }
        // Live items ignore seek keys; films seek by the player's 10 s and 30 s steps, or by the
        // receiver's steps while casting.
        PlayerKeys.onSeek = { dir ->
            if (!item.value.isLive) transport(castPlayer, player, casting).let { if (dir > 0) it.seekForward() else it.seekBack() }
        }
        // Up to four digits make a channel number.
        PlayerKeys.onDigit = { d -> if (item.value.isLive && digits.value.length < 4) digits.value += d }
        PlayerKeysDisposable(keysOwner)
    }
    // Each new digit changes the key and cancels the pending wait, so the number is taken 1.5 s
    // after the last digit: "1" then "2" within that time selects 12.
    LaunchedEffect(digits.value) {
        if (digits.value.isEmpty()) return@LaunchedEffect
        delay(1500)
        val num = digits.value.toIntOrNull()
        // Clearing the digits re-runs this effect, which stops at the empty check, and hides the
        // typed number.
        digits.value = ""
        val idx = Playback.channels.indexOfFirst { it.num == num }
        // A number no channel carries gives -1 and nothing happens.
        if (idx >= 0) selectIndex(idx)
    }
    // Enabled only while the bar shows, so back first closes the bar and otherwise goes on to the
    // screen's usual back handling.
    BackHandler(showBar.value) { showBar.value = false }
    LaunchedEffect(controlsVisible.value, showBar.value, failure.value, item.value) {
        // Only the player that owns the keys writes the shared flags.
        if (!PlayerKeys.owns(keysOwner)) return@LaunchedEffect
        // Watching means the plain picture, with no controls, bar or failure panel over it.
        PlayerKeys.watching = !controlsVisible.value && !showBar.value && failure.value == null
        PlayerKeys.isLive = item.value.isLive
    }
    val onTv = isTv()
    // Any key or play state change restarts the hide timer: 8 s on TV, 4 s elsewhere.
    LaunchedEffect(controlsVisible.value, isPlaying.value, lastInput.value) {
        // Paused playback or hidden controls start no timer, so paused controls stay up.
        if (controlsVisible.value && isPlaying.value) {
            delay(if (onTv) 8000L else 4000L)
            controlsVisible.value = false
        }
    }

    // Position, live edge and the cast position, while the player plays.
    LaunchedEffect(isPlaying.value, casting.value) {
        // The loop also runs while casting with the local player paused, so the receiver's
        // position is polled.
        while (isPlaying.value || casting.value) {
            val tr = transport(castPlayer, player, casting)
            position.longValue = tr.currentPosition
            duration.longValue = tr.duration.coerceAtLeast(0L)
            // Example: a receiver position of 125,700 ms stores 125.
            if (casting.value) castProgress[0] = (tr.currentPosition / 1000).toInt()
            val offset = tr.currentLiveOffset
            // A live offset under 15 s counts as the edge; TIME_UNSET, given when there is no live
            // offset, counts as well.
            atLiveEdge.value = tr.playWhenReady && (offset == C.TIME_UNSET || offset < 15_000L)
            // A minute of steady playback lets a later failure move server again.
            val now = SystemClock.elapsedRealtime()
            if (steadySince[0] == 0L) steadySince[0] = now
            else if (now - steadySince[0] > 60_000L) failoverTried[0] = false
            delay(500)
        }
        // Stopping or pausing restarts the steady minute from zero next time.
        steadySince[0] = 0L
        // Paused live TV is behind the edge (timeshift).
        if (!casting.value) atLiveEdge.value = player.playWhenReady
    }
    // Programme guide of the channel: now and the rest, refreshed when the current one ends.
    LaunchedEffect(item.value.streamId, item.value.isLive) {
        // Cleared first so the previous channel's guide never shows under the new one.
        epgNow.value = null; epgList.value = emptyList(); epgFor.intValue = 0
        val id = item.value.streamId
        // Films, catch-up and items without a positive stream id get no guide.
        if (!item.value.isLive || id <= 0) return@LaunchedEffect
        while (true) {
            // A fresh list from ZapEpg if there is one, otherwise a fetched one.
            val list = ZapEpg.fresh(repo, id) ?: ZapEpg.fetch(repo, id)
            val nowSec = System.currentTimeMillis() / 1000
            val now = ZapEpg.nowNext(list, nowSec).first
            epgList.value = list; epgNow.value = now; epgFor.intValue = id
            // Waits until the current programme stops, at least 30 s: stop 1,000 with now 900
            // waits 100 s; with no programme on, ZapEpg.RETRY_S sets the wait.
            delay(((now?.stop ?: (nowSec + ZapEpg.RETRY_S)) - nowSec).coerceAtLeast(30L) * 1000L)
        }
    }
    // For live channels with a positive id: records the channel as recent and loads its other
    // feeds; anything else has no feeds.
    LaunchedEffect(item.value.streamId, item.value.isLive) {
        val i = item.value
        if (!i.isLive || i.streamId <= 0) { feeds.value = emptyList(); return@LaunchedEffect }
        // The channel number comes from the zap list, 0 when the channel is not in it.
        val num = Playback.channels.firstOrNull { it.streamId == i.streamId }?.num ?: 0
        ServiceLocator.recent.record(RecentChannel(i.streamId, i.title, num, i.logo, i.hasArchive))
        ChannelFeeds.warm(repo)
        feeds.value = ChannelFeeds.feeds(repo, i.streamId)
    }
    // The saved picture format of live TV or of films.
    val filmFormat = PictureFormat.isFilm(item.value)
    // Re-runs only when the item switches between film and live TV, since each has its own saved
    // format.
    LaunchedEffect(filmFormat) {
        picFormat.value = PictureFormat.of(ServiceLocator.appPrefs.pictureFormatOnce(filmFormat))
    }
    // Subtitles in the chosen language, or none when it is "off".
    val subScale = remember { mutableFloatStateOf(1f) }
    // Read once per screen: "off" disables text tracks, a blank value means no preferred language,
    // any other value is preferred.
    LaunchedEffect(Unit) {
        val lang = ServiceLocator.appPrefs.subtitleLangOnce()
        subScale.floatValue = ServiceLocator.appPrefs.subScaleOnce()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, lang == "off")
            .setPreferredTextLanguage(lang.takeIf { it.isNotBlank() && it != "off" })
            .build()
    }
    // Audio only disables the video track type; turning it off enables it again.
    LaunchedEffect(audioOnly.value) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnly.value).build()
    }
    // Volume boost in three steps (0, +6 dB, +12 dB).
    val enhancer = remember { runCatching { LoudnessEnhancer(player.audioSessionId) }.getOrNull() }
    // The enhancer belongs to this screen and is released when it leaves.
    DisposableEffect(enhancer) { onDispose { enhancer?.release() } }
    // Target gain is in millibels: step 1 gives 600 (6 dB), step 2 gives 1,200 (12 dB); step 0
    // disables the effect, and failures are ignored.
    LaunchedEffect(boostIdx.intValue) {
        runCatching { enhancer?.setTargetGain(boostIdx.intValue * 600); enhancer?.enabled = boostIdx.intValue > 0 }
    }
    // The sleep timer stops playback and leaves the player.
    LaunchedEffect(sleepMin.intValue) {
        // Zero or less means no timer; picking another value restarts the countdown from the full
        // time.
        if (sleepMin.intValue <= 0) return@LaunchedEffect
        delay(sleepMin.intValue * 60_000L)
        player.pause()
        onBack()
    }
    // A new name restarts the 2.5 s, so the last one shown stays its full time.
    LaunchedEffect(zapName.value) { if (zapName.value != null) { delay(2500); zapName.value = null } }
    // Only a shown bar is timed; each zap's bump gives it another 4 s.
    LaunchedEffect(infoSeq.intValue) { if (infoShown.value) { delay(4000); infoShown.value = false } }
    val atLimit = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // LineLimit.check runs when a failure appears, and its pair goes to the failure panel; it is
    // cleared when the failure goes.
    LaunchedEffect(failure.value) { atLimit.value = if (failure.value != null) LineLimit.check() else null }
    // The next episode plays on its own after a short while.
    LaunchedEffect(upNext.value) {
        val next = upNext.value ?: return@LaunchedEffect
        delay(10_000)
        // The identity check skips playing when the card was dismissed or replaced during the
        // wait.
        if (upNext.value === next) playNext(upNext, item, castPlayer, player, casting, castProgress, videoRes)
    }

    // A tap anywhere toggles the controls.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable { controlsVisible.value = !controlsVisible.value },
        contentAlignment = Alignment.Center,
    ) {
        // Reading the format here makes a change of format re-run the view's update.
        val fmt = picFormat.value
        // PlayerView gets no controller of its own; the update applies the resize mode and scales
        // the subtitle text by the saved factor, and a format with a ratio sizes the view to it.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player } },
            update = { view ->
                view.resizeMode = fmt.resizeMode
                view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subScale.floatValue)
            },
            modifier = if (fmt.ratio != null) Modifier.aspectRatio(fmt.ratio) else Modifier.fillMaxSize(),
        )
        // A failure hides the spinner even if buffering was never cleared.
        if (buffering.value && failure.value == null) CircularProgressIndicator(color = XBlue)
        // Shown only while the search asks the user about the item playing, compared by identity.
        if (askingFor.value === item.value && failure.value == null) {
            Notice(stringResource(R.string.server_trying), Modifier.align(Alignment.Center).padding(top = 110.dp))
        }
        zapName.value?.let { Notice(it, Modifier.align(Alignment.TopCenter).padding(top = 80.dp)) }
        if (digits.value.isNotEmpty()) {
            Text(digits.value, Modifier.align(Alignment.TopEnd).padding(24.dp), color = Color.White,
                fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
        // The stream info panel is toggled from the controls.
        if (showInfo.value) StreamInfo(player, videoRes.value, Modifier.align(Alignment.TopStart).padding(top = 80.dp, start = 16.dp))

        // A pending PIN request keeps the info bar hidden so it does not cover the PIN prompt.
        val pinAsk = ParentalLock.pending != null
        AnimatedVisibility(
            visible = infoShown.value && !controlsVisible.value && !showBar.value && !pinAsk && item.value.isLive,
            modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut(),
        ) {
            infoChannel.value?.let { ch ->
                // The bar's now/next come from the guide once it is loaded for this channel.
                val known = epgFor.intValue == ch.streamId
                // now/next are worked out again for the current time on every composition.
                val (now, next) = if (known) ZapEpg.nowNext(epgList.value, System.currentTimeMillis() / 1000) else null to null
                // The resolution label belongs to the playing stream, so it only shows when the
                // bar is for that channel.
                ZapInfoBar(ch, now, next, known, if (ch.streamId == item.value.streamId) videoRes.value else null)
            }
        }

        AnimatedVisibility(
            visible = controlsVisible.value && failure.value == null && !showBar.value,
            enter = fadeIn(), exit = fadeOut(),
        ) {
            // The overlay receives the screen's states and callbacks, and its Content composes in
            // that scope.
            with(PlayerControlsOverlay(lastInput, onBack, castPlayer, filmFormat, player, context, lockedCats,
                lockedChs, lockOwner, triedUrls, triedFeeds, failoverTried, repo, castProgress, item, epgNow,
                atLiveEdge, showReport, casting, showCast, showTracks, picFormat, boostIdx, showInfo, audioOnly,
                speed, sleepMin, controlsVisible, zapName, catchup, infoChannel, infoShown, infoSeq, videoRes, feeds,
                showFeeds, recordingActive, buffering, isPlaying, duration, position, epgList)) { Content() }
        }

        // The card runs the same playNext as the 10 s timer, and dismissing it also cancels that
        // timer.
        upNext.value?.let { next ->
            UpNextCard(next, Modifier.align(Alignment.BottomEnd).padding(24.dp),
                onPlay = { playNext(upNext, item, castPlayer, player, casting, castProgress, videoRes) },
                onDismiss = { upNext.value = null })
        }

        // The callbacks in order: a pick closes the bar and zaps; the next closes it and shows the
        // controls; the next only closes it; the last two say whether a channel is locked or
        // unknown and whether its lock is open.
        if (showBar.value && item.value.isLive) {
            ChannelBar(
                Playback.channels, item.value.streamId,
                { ch -> showBar.value = false; zapToChannel(ch) },
                { showBar.value = false; controlsVisible.value = true },
                { showBar.value = false },
                { ParentalLock.isLockedOrUnknown(it.streamId, it.categoryId, lockedCats.value, lockedChs.value) },
                { ParentalLock.isLockOpen(it.streamId, it.categoryId, lockedCats.value, lockedChs.value) },
            )
        }

        // The panel's actions in order: retry, report, back; atLimit goes with them.
        failure.value?.let { message ->
            PlaybackFailed(message, item.value.title, item.value.isLive,
                {
                    // A fresh start of the same item, with the whole recovery budget.
                    failure.value = null; retries[0] = 0; failoverTried[0] = false
                    triedUrls.clear(); triedFeeds.clear(); buffering.value = true
                    // The retry plays the same item again from its default position, which for
                    // live streams is the live edge.
                    player.seekToDefaultPosition(); player.prepare(); player.play()
                },
                { showReport.value = true }, onBack, atLimit.value)
        }
        if (showReport.value) {
            ReportDialog(item.value.title, { showReport.value = false }) { code ->
                showReport.value = false
                // The report sends the item's stream id, title and the picked code.
                StreamReport.report(item.value.streamId, item.value.title, code)
            }
        }
        // The tracks dialog acts on the local player even while casting.
        if (showTracks.value) TracksDialog(player) { showTracks.value = false }
        if (showFeeds.value) {
            FeedsDialog(feeds.value, { showFeeds.value = false }) { feed ->
                showFeeds.value = false
                // A picked feed goes in as a user's choice (fromFallback false), so the tried
                // URLs, feeds and failover flag start over.
                ZapChannelAction(feed, false, lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats,
                    lockedChs, zapName, buffering, catchup, casting, videoRes, infoSeq, castPlayer, player, item,
                    castProgress, context, failure)()
            }
        }
        // The dialog discovers receivers for the cast context's merged selector.
        if (showCast.value && castContext != null) CastDialog(castContext.mergedSelector) { showCast.value = false }
    }
}

/** The media item of [item]: its URL, titled. */
private fun mediaItemOf(item: PlayItem): MediaItem = MediaItem.Builder()
    .setUri(item.url)
    .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).setSubtitle(item.subtitle).build())
    .build()

/** The player commands go to: the cast receiver while casting, the local player otherwise. */
internal fun transport(castPlayer: CastPlayer?, player: ExoPlayer, casting: State<Boolean>): Player =
    if (casting.value && castPlayer != null) castPlayer else player

/**
 * Plays [next] from [startMs] on the transport in use. The item becomes the current one; the
 * resolution label waits for the new picture.
 */
private fun load(item: MutableState<PlayItem>, castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>,
                 castProgress: IntArray, videoRes: MutableState<String?>?, next: PlayItem, startMs: Long) {
    // Playback.current follows the item, so code that reads it later finds the item playing.
    item.value = next
    Playback.current = next
    // The label clears until the new picture reports its resolution; a null holder leaves the
    // label as it is.
    videoRes?.value = null
    // Seeding the cast position means ending a cast session before the first poll resumes here:
    // 125,700 ms gives 125.
    castProgress[0] = (startMs / 1000).toInt()
    // The transport is chosen at the time of the call, so a load during a cast session plays on
    // the receiver.
    val tr = transport(castPlayer, player, casting)
    tr.setMediaItem(mediaItemOf(next), startMs)
    tr.prepare()
    tr.play()
}

/** The up-next episode, from its resume position. */
private fun playNext(upNext: MutableState<PlayItem?>, item: MutableState<PlayItem>, castPlayer: CastPlayer?,
                     player: ExoPlayer, casting: MutableState<Boolean>, castProgress: IntArray,
                     videoRes: MutableState<String?>) {
    val next = upNext.value ?: return
    // Cleared first, so the card goes and the 10 s auto-play effect stops before the episode
    // loads.
    upNext.value = null
    // The episode starts from its own resume position.
    load(item, castPlayer, player, casting, castProgress, videoRes, next, next.startPositionMs)
}

/** The catch-up item of [prog] on the channel of [cur]: the panel's archive, from its start. */
private fun archiveOf(repo: XtreamRepository, cur: PlayItem, prog: PlayerProgramme) = PlayItem(
    cur.title, repo.archiveUrl(cur.streamId, prog.start, prog.stop), false, subtitle = prog.title,
    streamId = cur.streamId, logo = cur.logo, hasArchive = true, categoryId = cur.categoryId,
)

/** Start over: the programme on now plays from its start; [catchup] keeps the channel to return to. */
internal fun startProgrammeOver(prog: PlayerProgramme, repo: XtreamRepository, item: MutableState<PlayItem>,
                                catchup: MutableState<ZapChannel?>, castPlayer: CastPlayer?, player: ExoPlayer,
                                casting: MutableState<Boolean>, castProgress: IntArray, context: Context,
                                videoRes: MutableState<String?>) {
    val cur = item.value
    // The zap list entry when the channel has one; otherwise a channel built from the item,
    // numbered 0.
    catchup.value = Playback.channels.firstOrNull { it.streamId == cur.streamId }
        ?: ZapChannel(0, cur.title, cur.streamId, cur.logo, cur.hasArchive, cur.categoryId)
    // The archive of the programme starts at 0, which is the programme's start.
    load(item, castPlayer, player, casting, castProgress, videoRes, archiveOf(repo, cur, prog), 0L)
}

/** [prog] from its beginning on the channel playing, marked as behind the live edge. */
internal fun startFromBeginning(repo: XtreamRepository, item: MutableState<PlayItem>, epgNow: MutableState<PlayerProgramme?>,
                                castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>,
                                castProgress: IntArray, context: Context, atLiveEdge: MutableState<Boolean>,
                                prog: PlayerProgramme) {
    // The guide line shows the programme being replayed, and the badge reads "timeshift".
    epgNow.value = prog
    atLiveEdge.value = false
    // Passing no label holder leaves the resolution label as it is; catchup stays unset here.
    load(item, castPlayer, player, casting, castProgress, null, archiveOf(repo, item.value, prog), 0L)
}

/** From catch-up back to the channel live; nothing when no catch-up is playing. */
internal fun backToLive(repo: XtreamRepository, catchup: MutableState<ZapChannel?>, item: MutableState<PlayItem>,
                        castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>,
                        castProgress: IntArray, context: Context, videoRes: MutableState<String?>) {
    // With no channel to return to, nothing is loaded.
    val ch = catchup.value ?: return
    catchup.value = null
    // The channel's live item from Playback.itemFor starts at 0.
    load(item, castPlayer, player, casting, castProgress, videoRes, Playback.itemFor(ch), 0L)
}

/** The episode after the one playing in the season queue ([Playback.episodes]), or null. */
internal fun playerScreenNextEpisode(item: MutableState<PlayItem>): PlayItem? {
    val cur = item.value
    // Only episodes carry an id; films and live TV have no next.
    if (cur.episodeId == null) return null
    val list = Playback.episodes
    val at = list.indexOfFirst { it.episodeId == cur.episodeId }
    // The last episode of the queue, or one not found in it, has no next.
    return if (at >= 0) list.getOrNull(at + 1) else null
}

/** The current item again on the server at [url], from [pos]. */
internal fun playerScreenReplayOnNewServer(item: MutableState<PlayItem>, castPlayer: CastPlayer?, player: ExoPlayer,
                                           casting: MutableState<Boolean>, castProgress: IntArray, context: Context,
                                           videoRes: MutableState<String?>, url: String, pos: Long) {
    // A copy with only the URL changed, from the same position; the copy is a new instance, so
    // identity checks against the old item fail from then on.
    load(item, castPlayer, player, casting, castProgress, videoRes, item.value.copy(url = url), pos)
}

/** A connection that failed or timed out, as opposed to an answer the server gave. */
internal fun isNetworkError(error: PlaybackException): Boolean =
    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

/** The HTTP status the server answered with (401, 403, 404 ...), or 0 when none. */
internal fun httpStatus(error: PlaybackException): Int =
    (generateSequence<Throwable>(error) { it.cause }.firstOrNull(HttpErrorFilter)
        as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0

/**
 * Whether a failure may move the portal to another server: once per item until playback runs
 * steadily again, only for a stream served by the current portal (a download never moves).
 */
internal fun playerScreenCanMoveServer(repo: XtreamRepository, failoverTried: BooleanArray, current: PlayItem): Boolean =
    !failoverTried[0] && !current.offline && repo.portalUrl.isNotBlank() && current.url.startsWith("${repo.portalUrl}/")

/**
 * Fails the portal over to another server for [current] ([network] false: the server refused,
 * 401/403). While it runs, errors of [current] are ignored (switchingFor) and, when the search asks
 * the user, "trying another server" shows (askingFor). [onDone] gets the item's URL on the new
 * server, or null when nothing moved; it is not called when another item plays by then.
 */
internal fun playerScreenMoveServer(failoverTried: BooleanArray, steadySince: LongArray, scope: CoroutineScope,
                                  switchingFor: MutableState<PlayItem?>, askingFor: MutableState<PlayItem?>,
                                  repo: XtreamRepository, item: MutableState<PlayItem>, current: PlayItem,
                                  network: Boolean, onDone: (String?) -> Unit) {
    // Set before the search so a second failure while it runs, or before a steady minute has
    // passed, does not start another move.
    failoverTried[0] = true
    // Resetting the steady start means the flag can only clear after a full new minute of
    // playback.
    steadySince[0] = 0L
    // While set, the listener ignores this item's errors.
    switchingFor.value = current
    // The portal address before the move; failover receives it and rehome maps the item's URL
    // afterwards.
    val from = repo.portalUrl
    scope.launch {
        val moved = try {
            runCatching {
                // The callback fires when the search asks the user; markTryingServer then marks
                // this item in askingFor.
                repo.failover(from, refused = !network) { scope.launch(block = markTryingServer(current, switchingFor, askingFor)) }
            }.getOrDefault(false)
        } finally {
            // The finally clears the markers even on failure, but only when they still point at
            // this item, so another item's markers stay.
            if (switchingFor.value === current) switchingFor.value = null
            if (askingFor.value === current) askingFor.value = null
        }
        // If the user zapped or another item loaded meanwhile, onDone is not called.
        if (item.value !== current) return@launch
        val url = repo.rehome(current.url)
        // Null unless the portal moved and the rehomed URL differs from the one that failed.
        onDone(if (moved && url != current.url) url else null)
    }
}

/**
 * After the restarts: a live channel moves to another of its feeds not tried yet (not locked);
 * failing that, a stream ExoPlayer could not read (no network error, no HTTP status) goes to the
 * VLC engine, and anything else shows the failure. Each outcome is written to the health ledger.
 */
internal fun playerScreenAfterRetries(context: Context, onRetryVlc: () -> Unit, triedUrls: MutableSet<String>,
                                      repo: XtreamRepository, triedFeeds: MutableSet<Int>, item: MutableState<PlayItem>,
                                      castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>,
                                      castProgress: IntArray, videoRes: MutableState<String?>,
                                      lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>, lockOwner: Any?,
                                      failoverTried: BooleanArray, catchup: MutableState<ZapChannel?>,
                                      zapName: MutableState<String?>, infoChannel: MutableState<ZapChannel?>,
                                      infoShown: MutableState<Boolean>, infoSeq: MutableIntState,
                                      failure: MutableState<String?>, current: PlayItem, error: PlaybackException,
                                      network: Boolean) {
    // Stored for code that reads Playback later, the VLC screen among it.
    Playback.lastErrorWasNetwork = network
    val code = httpStatus(error)
    if (current.isLive && current.streamId > 0) {
        // The failed URL and its stream id are marked tried, so a later fallback skips both.
        triedUrls.add(current.url)
        triedFeeds.add(current.streamId)
        // The first of the channel's feeds not yet tried and not locked or unknown to the lock; a
        // locked feed is never taken without a PIN.
        val next = ChannelFeeds.feeds(repo, current.streamId).firstOrNull {
            it.streamId !in triedFeeds && !ParentalLock.isLockedOrUnknown(it.streamId, it.categoryId, lockedCats.value, lockedChs.value)
        }
        if (next != null) {
            // Marked tried before zapping so a failure of this feed moves on to the next one.
            triedFeeds.add(next.streamId)
            AppHealth.playbackFailed(context, current, "exo", "fallback", network, code, error.errorCodeName)
            // As a fallback, the switch keeps the tried sets and failover flag and shows no info
            // bar.
            zapTo(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs, catchup, item, zapName,
                infoChannel, infoShown, infoSeq, castPlayer, player, casting, castProgress, context, videoRes, next, true)
            // Set after the zap; a fallback zap does not clear the notice, so "switched to" stays
            // its 2.5 s.
            zapName.value = context.getString(R.string.switched_to, next.name)
            return
        }
    }
    // With no network error and no HTTP status, the stream itself was likely unreadable, so
    // another engine gets a try; example: a 404 gives code 404 and the failure panel.
    val toVlc = !network && code == 0
    AppHealth.playbackFailed(context, current, "exo", if (toVlc) "fallback" else "failed", network, code, error.errorCodeName)
    if (toVlc) onRetryVlc()
    else failure.value = context.getString(if (network) R.string.play_failed_network else R.string.play_failed_stream)
}

/**
 * Switches the player to [ch] in place (ExoPlayer's counterpart of VlcPlayer.kt's zapTo). A locked
 * channel asks the PIN first and [retry] runs once it is given. A fallback switch keeps the URLs
 * and feeds already tried. Returns false while the PIN is asked.
 */
private fun switchChannel(lockOwner: Any?, triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>,
                          failoverTried: BooleanArray, repo: XtreamRepository, lockedCats: State<Set<String>>,
                          lockedChs: State<Set<Int>>, catchup: MutableState<ZapChannel?>, item: MutableState<PlayItem>,
                          castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>,
                          castProgress: IntArray, videoRes: MutableState<String?>, ch: ZapChannel,
                          fromFallback: Boolean, retry: () -> Unit): Boolean {
    // Locked or unknown asks the PIN and defers the whole switch to retry.
    if (ParentalLock.isLockedOrUnknown(ch.streamId, ch.categoryId, lockedCats.value, lockedChs.value)) {
        ParentalLock.ask(lockOwner, retry)
        return false
    }
    // A user's switch gets the whole recovery budget back; a fallback keeps it so feeds already
    // tried are not tried again.
    if (!fromFallback) { triedUrls.clear(); triedFeeds.clear(); failoverTried[0] = false }
    // The channel being left, for the "last channel" jump.
    val p = item.value
    // Only leaving a live channel for a different one records it; a reload of the same channel or
    // leaving a film does not.
    if (p.isLive && p.streamId != ch.streamId) {
        Playback.lastChannel = ZapChannel(Playback.channels.firstOrNull { it.streamId == p.streamId }?.num ?: 0,
            p.title, p.streamId, p.logo, p.hasArchive, p.categoryId)
    }
    // Switching channel ends any catch-up, so nothing is left to return to.
    catchup.value = null
    // The channel's live item starts at 0.
    load(item, castPlayer, player, casting, castProgress, videoRes, Playback.itemFor(ch), 0L)
    return true
}

/** Zaps to [ch], showing its info bar; a fallback switch (another feed) shows none. */
internal fun zapTo(lockOwner: Any?, triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>,
                   failoverTried: BooleanArray, repo: XtreamRepository, lockedCats: State<Set<String>>,
                   lockedChs: State<Set<Int>>, catchup: MutableState<ZapChannel?>, item: MutableState<PlayItem>,
                   zapName: MutableState<String?>, infoChannel: MutableState<ZapChannel?>,
                   infoShown: MutableState<Boolean>, infoSeq: MutableIntState, castPlayer: CastPlayer?,
                   player: ExoPlayer, casting: MutableState<Boolean>, castProgress: IntArray, context: Context,
                   videoRes: MutableState<String?>, ch: ZapChannel, fromFallback: Boolean = false) {
    val switched = switchChannel(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs, catchup,
        item, castPlayer, player, casting, castProgress, videoRes, ch, fromFallback) {
        zapTo(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs, catchup, item, zapName,
            infoChannel, infoShown, infoSeq, castPlayer, player, casting, castProgress, context, videoRes, ch, fromFallback)
    }
    if (!switched) return
    // A fallback hides any info bar instead of showing one.
    if (fromFallback) { infoShown.value = false; return }
    // Bumping infoSeq starts the 4 s hide timer for the bar just shown.
    zapName.value = null; infoChannel.value = ch; infoShown.value = true; infoSeq.intValue++
}

/** Moves ±[delta] through the channel list with wrap-around, skipping locked channels. */
internal fun zapBy(context: Context, item: MutableState<PlayItem>, zapName: MutableState<String?>, lockOwner: Any?,
                   triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>, failoverTried: BooleanArray,
                   repo: XtreamRepository, lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
                   catchup: MutableState<ZapChannel?>, infoChannel: MutableState<ZapChannel?>,
                   infoShown: MutableState<Boolean>, infoSeq: MutableIntState, castPlayer: CastPlayer?,
                   player: ExoPlayer, casting: MutableState<Boolean>, castProgress: IntArray,
                   videoRes: MutableState<String?>, delta: Int) {
    val list = Playback.channels
    if (list.isEmpty()) return
    // A current item missing from the list starts the walk at index 0.
    val idx = list.indexOfFirst { it.streamId == item.value.streamId }.coerceAtLeast(0)
    var skipped = false
    for (step in 1..list.size) {
        // Kotlin's % keeps the sign, hence the added size: with 5 channels, idx 0 and delta -1,
        // step 1 gives (-1 % 5 + 5) % 5 = 4, the last channel.
        val next = list[((delta * step + idx) % list.size + list.size) % list.size]
        // Back on the channel playing: with every other one locked, nothing moves.
        val here = next.streamId == item.value.streamId
        // Reaching the playing channel after skipping means every other one was locked.
        if (here && skipped) break
        // Landing on the playing channel at the first step (one channel, or a step that is a
        // multiple of the list size) reloads it.
        if (here || !ParentalLock.isLockedOrUnknown(next.streamId, next.categoryId, lockedCats.value, lockedChs.value)) {
            zapTo(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs, catchup, item, zapName,
                infoChannel, infoShown, infoSeq, castPlayer, player, casting, castProgress, context, videoRes, next)
            return
        }
        // Reached only for a locked or unknown channel.
        skipped = true
    }
    // Shown when the walk ended on locked channels without zapping.
    if (skipped) zapName.value = context.getString(R.string.chmenu_locked)
}

/**
 * Zaps to [channel] as a picked feed ([fromFallback] false) or a fallback: any failure shown is
 * dropped and the new stream buffers.
 */
internal fun playerScreenZapToChannel(channel: ZapChannel, fromFallback: Boolean, lockOwner: Any?,
                                      triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>,
                                      failoverTried: BooleanArray, repo: XtreamRepository,
                                      lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
                                      zapName: MutableState<String?>, buffering: MutableState<Boolean>,
                                      catchup: MutableState<ZapChannel?>, casting: MutableState<Boolean>,
                                      videoRes: MutableState<String?>, infoSeq: MutableIntState,
                                      castPlayer: CastPlayer?, player: ExoPlayer, item: MutableState<PlayItem>,
                                      castProgress: IntArray, context: Context, failure: MutableState<String?>) {
    // Same PIN pattern as zapTo: the retry re-runs this function with the same arguments.
    val switched = switchChannel(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs, catchup,
        item, castPlayer, player, casting, castProgress, videoRes, channel, fromFallback) {
        playerScreenZapToChannel(channel, fromFallback, lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats,
            lockedChs, zapName, buffering, catchup, casting, videoRes, infoSeq, castPlayer, player, item, castProgress,
            context, failure)
    }
    if (!switched) return
    // A picked channel clears any zap notice; a fallback keeps its "switched to" notice.
    if (!fromFallback) zapName.value = null
    // A successful switch clears a failure shown for the old stream, and the spinner shows until
    // the new one plays.
    failure.value = null
    buffering.value = true
    // Restarts the info bar's 4 s timer, which hides a bar that is showing.
    infoSeq.intValue++
}

/** The channel at [index] of the zap list (a number typed on the remote): the up-next card goes. */
internal fun playerScreenSelectIndex(zapName: MutableState<String?>, isPlaying: MutableState<Boolean>,
                                     buffering: MutableState<Boolean>, context: Context,
                                     catchup: MutableState<ZapChannel?>, lockOwner: Any?,
                                     triedUrls: MutableSet<String>, triedFeeds: MutableSet<Int>,
                                     failoverTried: BooleanArray, repo: XtreamRepository,
                                     lockedCats: State<Set<String>>, lockedChs: State<Set<Int>>,
                                     casting: MutableState<Boolean>, videoRes: MutableState<String?>,
                                     upNext: MutableState<PlayItem?>, infoSeq: MutableIntState,
                                     castPlayer: CastPlayer?, player: ExoPlayer, item: MutableState<PlayItem>,
                                     castProgress: IntArray, failure: MutableState<String?>, index: Int) {
    // An index outside the list does nothing.
    val ch = Playback.channels.getOrNull(index) ?: return
    upNext.value = null
    // Marking not playing stops the position poll and the controls' hide timer until playback
    // reports playing again.
    isPlaying.value = false
    playerScreenZapToChannel(ch, false, lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs,
        zapName, buffering, catchup, casting, videoRes, infoSeq, castPlayer, player, item, castProgress, context, failure)
}

/** The next picture format, saved for live TV or for films ([film]). */
internal fun cyclePicture(cur: PictureFormat, film: Boolean): PictureFormat =
    cur.next().also { ServiceLocator.appPrefs.savePictureFormat(film, it.key) }

/** The next playback speed (1 → 1.25 → 1.5 → 2 → 0.5 → 0.75 → 1), set on the transport in use. */
internal fun nextSpeed(cur: Float, castPlayer: CastPlayer?, player: ExoPlayer, casting: MutableState<Boolean>): Float {
    // The order wraps: after 0.75 comes 1.0.
    val speeds = listOf(1.0f, 1.25f, 1.5f, 2.0f, 0.5f, 0.75f)
    // An unknown speed gives index -1, coerced to 0, so it moves to 1.25; example: 2.0 is index 3,
    // giving 0.5.
    val next = speeds[(speeds.indexOf(cur).coerceAtLeast(0) + 1) % speeds.size]
    // A failure to set the speed is swallowed, and the returned value still advances.
    runCatching { transport(castPlayer, player, casting).setPlaybackSpeed(next) }
    return next
}

/** Counts key presses on the controls (their hide timer restarts); the key is not consumed. */
internal fun lastInputKeyHandler(lastInput: MutableState<Int>): (KeyEvent) -> Boolean = { lastInput.value++; false }

/** Refreshes the cast dialog: the receivers the router knows for [selector] and the one selected. */
internal fun castDialogRefresh(router: MediaRouter, selector: MediaRouteSelector,
                               routes: MutableState<List<MediaRouter.RouteInfo>>, selectedId: MutableState<String>) {
    // The default route, disabled routes and those not matching the selector are left out.
    routes.value = router.routes.filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
    // An empty id means the default route is selected, so nothing is casting.
    selectedId.value = router.selectedRoute.takeIf { !it.isDefault }?.id.orEmpty()
}

/** "LIVE" at the live edge (red), "timeshift" behind it. */
@Composable
internal fun LiveBadge(atLiveEdge: Boolean) {
    // Red at the edge, a faint white behind it.
    Row(
        Modifier.background(if (atLiveEdge) Color(0xFFFF5A5A) else Color(0x33FFFFFF), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line of bold white text.
        Text(stringResource(if (atLiveEdge) R.string.live else R.string.timeshift_paused), color = Color.White,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** The programme on now with its progress, and the ones after it. Times are epoch seconds. */
@Composable
internal fun EpgBar(now: PlayerProgramme, next: List<PlayerProgramme>) {
    val ctx = LocalContext.current
    // The device's time format, 12 or 24 hours; kept per context.
    val timeFmt = remember(ctx) { android.text.format.DateFormat.getTimeFormat(ctx) }
    // Converts epoch seconds to milliseconds for Date.
    fun at(sec: Long) = timeFmt.format(java.util.Date(sec * 1000L))
    val nowSec = System.currentTimeMillis() / 1000
    // Elapsed over length, clamped to 0..1; the length is at least 1 so an empty programme divides
    // safely: start 1,000, stop 4,600, now 2,800 gives 1,800 / 3,600 = 0.5.
    val progress = ((nowSec - now.start).toFloat() / (now.stop - now.start).coerceAtLeast(1)).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${at(now.start)} - ${at(now.stop)}", color = Color(0xFFB9C4DC), fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // A blank title shows "-".
            Text(now.title.ifBlank { "-" }, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A 3 dp track, with the filled part in front of it.
        Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(3.dp).background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))) {
            Box(Modifier.fillMaxWidth(progress).height(3.dp).background(XBlue, RoundedCornerShape(2.dp)))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each later programme is one line, its start and title, cut at 220 dp.
            next.forEach {
                Text("${at(it.start)} ${it.title}", Modifier.widthIn(max = 220.dp), color = Color(0xFF8A96B2),
                    fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A rounded, semi-transparent label over the video, for the zap name, "switched to" and "trying
 * another server".
 */
@Composable
private fun Notice(text: String, modifier: Modifier) {
    Box(modifier.background(Color(0xAA000000), RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** What the stream is: resolution, codecs and bitrate. */
@OptIn(UnstableApi::class)
@Composable
private fun StreamInfo(player: ExoPlayer, res: String?, modifier: Modifier) {
    // Read when this composes; these are player getters, not Compose state, so they refresh when
    // the screen recomposes for another reason.
    val v = player.videoFormat
    val a = player.audioFormat
    Column(modifier.background(Color(0xAA000000), RoundedCornerShape(10.dp)).padding(12.dp)) {
        // Lines with no data are dropped.
        listOfNotNull(
            res?.let { "$it${v?.let { f -> " (${f.width}x${f.height})" }.orEmpty()}" },
            v?.sampleMimeType?.let { "Video: $it" + (if (v.bitrate > 0) " ${v.bitrate / 1000} kbps" else "") },
            a?.sampleMimeType?.let { "Audio: $it ${a.channelCount} ch" },
        ).forEach { Text(it, color = Color.White, fontSize = 12.sp) }
    }
}

/** The next episode, played on tap (or on its own after a while). */
@Composable
private fun UpNextCard(next: PlayItem, modifier: Modifier, onPlay: () -> Unit, onDismiss: () -> Unit) {
    // At most 320 dp wide, on a nearly opaque dark card.
    Column(modifier.widthIn(max = 320.dp).background(Color(0xE60A0E17), RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(stringResource(R.string.info_next), color = XBlueBright, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(next.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The subtitle line shows only when the item has one.
        next.subtitle?.let { Text(it, color = Color(0xFFB9C4DC), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Play takes the TV focus border.
            Button(onPlay, Modifier.tvFocusBorder(20), colors = ButtonDefaults.buttonColors(containerColor = XBlue)) {
                Text(stringResource(R.string.play))
            }
            TextButton(onDismiss) { Text(stringResource(R.string.cancel), color = Color.White) }
        }
    }
}

/** Audio and subtitle tracks of the stream; a pick overrides the automatic choice. */
@OptIn(UnstableApi::class)
@Composable
private fun TracksDialog(player: ExoPlayer, onDismiss: () -> Unit) {
    // Only audio and text groups are listed; video tracks are not offered.
    val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT }
    // Builds from the current parameters so other settings stay, then closes the dialog.
    fun pick(build: (androidx.media3.common.TrackSelectionParameters.Builder) -> Unit) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().also(build).build()
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        text = {
            LazyColumn {
                // "Subtitles off" disables the text type, which a later subtitle pick enables
                // again.
                item { TrackRow("Subtitles off", false) { pick { it.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true) } } }
                groups.forEach { g ->
                    items((0 until g.length).toList()) { i ->
                        val f = g.getTrackFormat(i)
                        val kind = if (g.type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtitles"
                        // The label falls back to the language and then the 1-based track number.
                        TrackRow("$kind: ${f.label ?: f.language ?: "${i + 1}"}", g.isTrackSelected(i)) {
                            // The pick enables the group's type again and overrides the automatic
                            // choice for that type with this track.
                            pick { it.setTrackTypeDisabled(g.type, false).setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)) }
                        }
                    }
                }
            }
        },
    )
}

/**
 * A full-width clickable row with the TV focus border; a selected entry is bold.
 */
@Composable
private fun TrackRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping before the border and click keeps the focus ring and ripple inside the rounded
    // corners.
    Text(label, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).tvFocusBorder(8).clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 10.dp), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

/** The channel's other feeds; a pick zaps to it. */
@Composable
private fun FeedsDialog(feeds: List<ZapChannel>, onDismiss: () -> Unit, onPick: (ZapChannel) -> Unit) {
    // Each feed is a row; picking it hands it to onPick, which also closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.feeds_title)) },
        text = { LazyColumn { items(feeds) { f -> TrackRow(f.name, false) { onPick(f) } } } },
    )
}

/** The cast receivers on the network; a pick starts casting to it, the selected one stops it. */
@Composable
private fun CastDialog(selector: MediaRouteSelector?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The app-wide router instance, kept across recompositions.
    val router = remember { MediaRouter.getInstance(context) }
    val routes = remember { mutableStateOf(emptyList<MediaRouter.RouteInfo>()) }
    val selectedId = remember { mutableStateOf("") }
    // Discovery runs only while the dialog shows and a selector exists; without one the list stays
    // empty.
    if (selector != null) DisposableEffect(router) {
        val cb = CastDialogCallback(router, selector, routes, selectedId)
        // The request-discovery flag asks the router to scan for receivers while the callback is
        // registered.
        router.addCallback(selector, cb, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        // Filled at once with the routes already known, rather than waiting for the first
        // callback.
        castDialogRefresh(router, selector, routes, selectedId)
        // The effect's cleanup comes from CastDialogDisposer.
        CastDialogDisposer(router, cb)
    }
    // The selected receiver names the title; with none it reads "Cast".
    val selected = routes.value.firstOrNull { it.id == selectedId.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(selected?.let { stringResource(R.string.cast_label, it.name) } ?: "Cast") },
        text = {
            LazyColumn {
                items(routes.value) { r ->
                    TrackRow(r.name, r.id == selectedId.value) {
                        // Tapping the selected receiver stops casting; any other starts it; the
                        // dialog closes either way.
                        if (r.id == selectedId.value) router.unselect(MediaRouter.UNSELECT_REASON_STOPPED) else router.selectRoute(r)
                        onDismiss()
                    }
                }
            }
        },
    )
}
