/*
 * Shows a small live preview of the selected channel: a video box beside the channel name, the
 * current programme and a hint to open the full player. One ExoPlayer is created when the
 * composable enters and released when it leaves; each change of URL swaps the media item on that
 * player. Its listener feeds the failed and buffering flags, which pick the overlay drawn on the
 * video and drive a watchdog that restarts a stalled stream. A lifecycle observer stops playback
 * while the screen is hidden and resumes it on return, using the pausedForBackground flag shared
 * with the URL loader.
 */
package live.xproject.xplay.ui.live

import android.text.format.DateFormat
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.Date
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/**
 * Embedded mini-player for the currently focused channel, with the current EPG entry and a progress bar.
 */
@OptIn(UnstableApi::class)
@Composable
fun LivePreview(
    stream: LiveStream?,
    url: String?,
    on: NowOn?,
    now: Long,
    onOpenFull: () -> Unit,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    message: String? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set by any player error and cleared when the player reaches READY or a new URL arrives;
    // while true, the video box shows the no-signal text.
    var failed by remember { mutableStateOf(false) }
    // Mirrors whether the player is in STATE_BUFFERING, so every other state, including IDLE after
    // stop(), clears it; it drives the spinner and is a key of the watchdog.
    var buffering by remember { mutableStateOf(false) }
    // Remembered without keys, so one player lives as long as the composable, and channel changes
    // only replace its media item.
    val player = remember {
        // Arguments are min buffer, max buffer, buffer needed to start, and buffer needed to
        // resume after a rebuffer, all in milliseconds: playback starts after 1 s of data and
        // never holds more than 8 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_500, 8_000, 1_000, 2_000)
            .build()
        // Caps the chosen video track at 1280x720 and 4 Mbps.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(4_000_000)
            )
        }
        // The HTTP factory is wrapped in DefaultDataSource so non-HTTP URIs are still handled.
        // Cross-protocol redirects let an http link that redirects to https keep playing.
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory()
                            .setAllowCrossProtocolRedirects(true)
                            .setUserAgent("XPlay")
                            .setConnectTimeoutMs(10_000)
                            .setReadTimeoutMs(15_000),
                    ),
                ),
            )
            .build()
    }
    // Keyed on a player that never changes, so this runs once; onDispose removes the listener and
    // releases the player, which must not be touched afterwards.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failed = true }
            override fun onPlaybackStateChanged(playbackState: Int) {
                buffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) failed = false
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    // Paused by the lifecycle while the app isn't visible — remember why, so we don't
    // resume a preview that was cleared in the meantime on the next START.
    var pausedForBackground by remember { mutableStateOf(false) }

    // Debounce: only play once focus has settled on a channel for a moment, so holding DOWN/UP doesn't spawn a
    // fresh network connection for every channel passed. The player is cleared immediately when there is no
    // URL so a stale frame never lingers over the new selection.
    LaunchedEffect(url) {
        // Reset on every URL change so the previous channel's error overlay is not shown during
        // the debounce.
        failed = false
        if (url == null) {
            // A null URL clears the player at once, without waiting for the delay.
            player.stop(); player.clearMediaItems()
            return@LaunchedEffect
        }
            // LaunchedEffect cancels this coroutine whenever url changes, so a URL replaced within
            // 900 ms never loads. For example, passing three channels 300 ms apart loads only the
            // last one.
            delay(900)
            failed = false
            player.setMediaItem(MediaItem.fromUri(url))
            // While hidden, the item is set but not prepared, and the flag lets the ON_START
            // handler prepare it.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                player.prepare()
                player.playWhenReady = true
            } else {
                pausedForBackground = true
            }
    }

    // On ON_STOP stop the player to release bandwidth/CPU while hidden; on ON_START resume only what was
    // paused, and only if there is still a URL and a media item to play.
    val currentUrl by rememberUpdatedState(url)
    // The observer is created once per lifecycle owner, so it reads url through currentUrl to see
    // the latest value rather than the one captured at creation.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // A zero mediaItemCount means the URL was cleared while hidden, so there is
                    // nothing to resume.
                    if (pausedForBackground && currentUrl != null && player.mediaItemCount > 0) {
                        player.prepare()
                        player.playWhenReady = true
                    }
                    // Cleared on every start so a later ON_START cannot resume a second time.
                    pausedForBackground = false
                }
                Lifecycle.Event.ON_STOP -> {
                    // stop() keeps the media item, which is what lets ON_START prepare the same
                    // stream again.
                    player.stop()
                    pausedForBackground = true
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Watchdog: if the preview keeps buffering for 12s while started, restart it; at most two repairs per URL.
    var watchdogRepairs by remember(url) { mutableIntStateOf(0) }
    // Because buffering is a key, the coroutine is cancelled as soon as buffering ends, so the 12
    // s timer only fires after continuous buffering. Bumping watchdogRepairs restarts the effect
    // for another window. Example: buffering from t=0 triggers a repair at 12 s (count 1) and
    // another at about 24 s (count 2), then nothing more until the URL changes, because
    // remember(url) resets the count.
    LaunchedEffect(url, buffering, watchdogRepairs) {
        if (url == null || !buffering || watchdogRepairs >= 2) return@LaunchedEffect
        delay(12_000)
        // The lifecycle check keeps the watchdog from restarting playback while the app is hidden.
        if (buffering && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            watchdogRepairs += 1
            player.stop()
            player.prepare()
            player.play()
        }
    }

    // In a 150 dp tall row, the 16:9 box is about 267 dp wide.
    Row(modifier.fillMaxWidth().height(150.dp)) {
        Box(
            modifier = Modifier.fillMaxHeight().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
                .background(Color.Black).tvFocusBorder(12).clickable(onClick = onOpenFull),
            contentAlignment = Alignment.Center,
        ) {
            // The factory runs once, and the player reference never changes, so the view needs no
            // update block.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Only the first matching case is drawn, so a lock hides errors and the spinner, and a
            // playing stream shows nothing on top of the video.
            when {
                stream == null -> Text(
                    stringResource(R.string.preview_hint), color = XMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp),
                )
                locked -> Icon(
                    Icons.Rounded.Lock, stringResource(R.string.chmenu_locked),
                    tint = XMuted, modifier = Modifier.size(26.dp),
                )
                message != null -> Text(
                    message, color = XMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp),
                )
                failed -> Text(
                    stringResource(R.string.preview_no_signal), color = XMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp),
                )
                buffering -> CircularProgressIndicator(
                    color = XBlue, strokeWidth = 2.dp, modifier = Modifier.size(26.dp),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                stream?.name ?: stringResource(R.string.preview_hint), color = Color.White,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The programme block is skipped for locked channels and for entries with a blank
            // title.
            if (stream != null && !locked && on != null && on.title.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(on.title, color = XMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // start, stop and now share a unit that is multiplied by 1000 for Date below.
                // Example: start=1000, stop=4600, now=2800 gives total 3600 and progress 0.5.
                val total = on.stop - on.start
                // total > 0 avoids dividing by zero, and the range check hides the bar when now
                // falls outside the programme slot.
                if (total > 0 && now in on.start..on.stop) {
                    val progress = ((now - on.start).toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    // Formatting is redone only when the end time changes. Any failure yields "",
                    // which hides the end-time label below.
                    val end = remember(on.stop) {
                        runCatching { DateFormat.getTimeFormat(context).format(Date(on.stop * 1000)) }.getOrDefault("")
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The grey track takes the leftover width, and the blue bar fills the
                        // progress fraction of it.
                        Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                            Box(Modifier.fillMaxWidth(progress).height(3.dp).clip(RoundedCornerShape(2.dp)).background(XBlue))
                        }
                        if (end.isNotBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.epg_until, end), color = XMuted, fontSize = 10.sp, maxLines = 1)
                        }
                    }
                }
            }
            // Locked channels get the lock hint instead of the open-full hint.
            if (stream != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(if (locked) R.string.lock_preview_hint else R.string.preview_open),
                    color = XMuted, fontSize = 11.sp,
                )
                // Channel-menu hint, shown only on TV.
                if (isTv()) {
                    Text(
                        stringResource(R.string.chmenu_hint),
                        color = XMuted, fontSize = 11.sp, maxLines = 1,
                    )
                }
            }
        }
    }
}
