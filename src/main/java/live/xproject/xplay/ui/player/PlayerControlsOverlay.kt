/*
 * Draws the player's control layer over the video as one composable: a top row of action buttons,
 * a centre row for play, pause and seeking, and a bottom area that shows either a VOD timeline or
 * live status with EPG, start-over and back-to-live actions. The class keeps nothing beyond its
 * constructor parameters. Each button either writes one of the shared state values (dialog flags,
 * picture format, boost, speed, sleep timer, audio-only, info) or hands the shared objects to
 * top-level helpers such as zapBy, zapTo, backToLive and startProgrammeOver. Playback commands go
 * through transport(castPlayer, player, casting), which is called again on every click rather than
 * stored.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Rational
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.media3.cast.CastPlayer
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import kotlin.collections.listOf
import live.xproject.xplay.R
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright

// Player controls overlay shown inside the animated visibility block of PlayerScreen:
// top bar, centre transport and the bottom status / timeline row.
@OptIn(UnstableApi::class)
class PlayerControlsOverlay(private val lastInput: MutableState<Int>, private val onBack: () -> Unit, private val castPlayer: CastPlayer?, private val filmFormat: Boolean, private val player: ExoPlayer, private val context: Context, private val lockedCats: State<Set<String>>, private val lockedChs: State<Set<Int>>, private val lockOwner: Any?, private val triedUrls: MutableSet<String>, private val triedFeeds: MutableSet<Int>, private val failoverTried: BooleanArray, private val repo: XtreamRepository, private val castProgress: IntArray, private val item: MutableState<PlayItem>, private val epgNow: MutableState<PlayerProgramme?>, private val atLiveEdge: MutableState<Boolean>, private val showReport: MutableState<Boolean>, private val casting: MutableState<Boolean>, private val showCast: MutableState<Boolean>, private val showTracks: MutableState<Boolean>, private val picFormat: MutableState<PictureFormat>, private val boostIdx: MutableIntState, private val showInfo: MutableState<Boolean>, private val audioOnly: MutableState<Boolean>, private val speed: MutableFloatState, private val sleepMin: MutableIntState, private val controlsVisible: MutableState<Boolean>, private val zapName: MutableState<String?>, private val catchup: MutableState<ZapChannel?>, private val infoChannel: MutableState<ZapChannel?>, private val infoShown: MutableState<Boolean>, private val infoSeq: MutableIntState, private val videoRes: MutableState<String?>, private val feeds: MutableState<List<ZapChannel>>, private val showFeeds: MutableState<Boolean>, private val recordingActive: State<Int?>, private val buffering: MutableState<Boolean>, private val isPlaying: MutableState<Boolean>, private val duration: MutableLongState, private val position: MutableLongState, private val epgList: MutableState<List<PlayerProgramme>>) {
    // Because Content is an extension on AnimatedVisibilityScope, it can only be called inside an
    // AnimatedVisibility content lambda. The delegated reads below subscribe this composition to
    // each state, so a change to any of them recomposes the whole overlay, including position
    // updates during playback. Click lambdas that read .value instead get the value at click time,
    // not the one seen at composition.
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val currentAtLiveEdge by atLiveEdge
        val currentCasting by casting
        val currentSpeed by speed
        val currentBuffering by buffering
        val currentIsPlaying by isPlaying
        val currentShowInfo by showInfo
        val currentRecordingActive by recordingActive
        val currentAudioOnly by audioOnly
        val currentPicFormat by picFormat
        val currentBoostIdx by boostIdx
        val currentPosition by position
        val currentSleepMin by sleepMin
        val currentDuration by duration
        // The key handler is remembered, so the same instance built from lastInput survives
        // recompositions. The gradient uses the same colour at both ends and is transparent in the
        // middle, which darkens only the top and bottom bands where the controls sit. With
        // TopStart alignment the top Row needs no explicit align; the centre and bottom children
        // set their own.
        Box(Modifier.fillMaxSize().onKeyEvent(remember { lastInputKeyHandler(lastInput) }).background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent, Color(0xCC000000)))), contentAlignment = Alignment.TopStart) {
            // i is a snapshot taken for this composition and decides which buttons exist. Clicks
            // that act on the playing item, such as external open and record, read item.value
            // again so they use the item current at click time.
            val i = item.value
            // Top bar
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back only calls the caller's onBack; the overlay does no other cleanup of its
                // own.
                Box(Modifier.size(44.dp).tvFocusBorder(22).clickable(onClick = onBack),
                contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
                }
                Spacer(Modifier.width(6.dp))
                // Weight 1 gives the title column whatever width the fixed-size buttons leave. A
                // long title is therefore cut with an ellipsis instead of pushing buttons off the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(i.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (i.isLive) {
                        // Live: show the current programme title under the channel name.
                        val npNow = epgNow.value
                        // The EPG title takes priority and the item's subtitle is the fallback. If
                        // both are null or blank, no "Now:" line is drawn, so the title alone
                        // fills the column.
                        val npTitle = npNow?.title ?: i.subtitle
                        if (!npTitle.isNullOrBlank())
                            Text("Now: " + npTitle, color = XBlueBright, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        // For non-live items there is no EPG lookup; only a non-null subtitle adds
                        // a second line.
                        i.subtitle?.let {
                            Text(it, color = Color(0xFFB9C4DC), fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // LiveBadge receives currentAtLiveEdge, so it updates as soon as atLiveEdge
                // changes.
                if (i.isLive) { LiveBadge(currentAtLiveEdge); Spacer(Modifier.width(8.dp)) }
                if (i.isLive) {
                    // The report button only sets showReport to true; nothing in this class sets
                    // it back to false.
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            showReport.value = true
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.Flag, contentDescription = "Report",
                                modifier = Modifier.size(20.dp), tint = Color.White)
                        }
                    Spacer(Modifier.width(8.dp))
                }
                // The cast button exists only when a CastPlayer was supplied. While casting is
                // true, its background and tint switch to the same highlight pair used by the
                // other active toggles.
                if (castPlayer != null) {
                    Box(Modifier.size(44.dp)
                            .background(if (currentCasting) Color(0x332B6FF0) else Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable { showCast.value = true },
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Cast, contentDescription = "Cast",
                            modifier = Modifier.size(22.dp),
                            tint = if (currentCasting) XBlueBright else Color.White)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // Like the report button, this only raises showTracks.
                Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable { showTracks.value = true },
                contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Subtitles, contentDescription = "Tracks", modifier = Modifier.size(22.dp),
                        tint = Color.White)
                }
                Spacer(Modifier.width(8.dp))
                // This local fmt is scoped to the top-bar Row, so the fmt(...) time calls in the
                // bottom Column still resolve to the function. Any format other than FIT counts as
                // active and is highlighted. A click stores whatever cyclePicture returns for the
                // current value and filmFormat. widthIn lets the label widen the pill from 44dp up
                // to 76dp.
                val fmt = currentPicFormat
                Box(Modifier.height(44.dp).widthIn(min = 44.dp, max = 76.dp)
                        .background(
                            if (fmt != PictureFormat.FIT) Color(0x332B6FF0) else Color(0x22FFFFFF),
                            RoundedCornerShape(22.dp))
                        .tvFocusBorder(22)
                        .clickable { picFormat.value = cyclePicture(picFormat.value, filmFormat) }
                        .padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
                    Text(stringResource(fmt.labelRes),
                        color = if (fmt != PictureFormat.FIT) XBlueBright else Color.White,
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(8.dp))
                // Volume boost (cycles through three levels). Highlighted when boosting.
                val boost = currentBoostIdx
                Box(Modifier.size(44.dp).background(if (boost > 0) Color(0x332B6FF0) else Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable { boostIdx.intValue = (boostIdx.intValue + 1) % 3 },
                contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.VolumeUp, contentDescription = "Volume boost",
                        modifier = Modifier.size(20.dp),
                        tint = if (boost > 0) XBlueBright else Color.White)
                }
                Spacer(Modifier.width(8.dp))
                // The toggle negates showInfo.value as read at click time. currentShowInfo only
                // drives the highlight.
                Box(Modifier.size(44.dp).background(if (currentShowInfo) Color(0x332B6FF0) else Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable { showInfo.value = !showInfo.value }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Info, contentDescription = "Stream info", modifier = Modifier.size(20.dp),
                            tint = if (currentShowInfo) XBlueBright else Color.White)
                    }
                Spacer(Modifier.width(8.dp))
                // Audio-only is a plain boolean flip here; this overlay changes nothing else when
                // it switches.
                Box(Modifier.size(44.dp)
                        .background(if (currentAudioOnly) Color(0x332B6FF0) else Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable { audioOnly.value = !audioOnly.value }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.MusicNote, contentDescription = "Audio only",
                            modifier = Modifier.size(20.dp),
                            tint = if (currentAudioOnly) XBlueBright else Color.White)
                    }
                // Speed control appears only for non-live items. The click stores the result of
                // nextSpeed, which receives the current speed along with the cast player, the
                // ExoPlayer and the casting flag.
                if (!i.isLive) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22)
                            .clickable { speed.floatValue = nextSpeed(speed.floatValue, castPlayer, player, casting) },
                        contentAlignment = Alignment.Center) {
                            // Whole speeds drop the decimal part: 2.0 shows "2x" and 1.0 shows
                            // "1x". Fractional speeds keep Float.toString, so 1.5 shows "1.5x".
                            Text((if (currentSpeed % 1f == 0f) currentSpeed.toInt().toString() else currentSpeed.toString()) + "x",
                                color = Color.White, fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold)
                        }
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(44.dp)
                        .background(if (currentSleepMin > 0) Color(0x332B6FF0) else Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable {
                            // Each press moves to the next option and wraps to 0 (off). For
                            // example, 90 is at index 4, and (4 + 1) % 5 = 0. A value not in the
                            // list, such as 45, gives indexOf -1, which is treated as index 0, so
                            // the next value is 15.
                            val opts = listOf(0, 15, 30, 60, 90)
                            sleepMin.intValue = opts[((opts.indexOf(sleepMin.intValue).let { if (it < 0) 0 else it }) + 1) % opts.size]
                        }, contentAlignment = Alignment.Center) {
                        // While a timer is set, the minutes replace the bedtime icon, e.g. "30m".
                        // At 0 the icon returns.
                        if (currentSleepMin > 0) Text("${currentSleepMin}m", color = Color.White,
                            fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        else Icon(Icons.Rounded.Bedtime, contentDescription = "Sleep timer",
                            modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                        val u = item.value.url
                        try {
                            val vi = Intent(Intent.ACTION_VIEW, u.toUri()).apply { setDataAndType(u.toUri(), "video/*") }
                            context.startActivity(Intent.createChooser(vi, "Open in"))
                        } catch (_: Exception) {
                        }
                    }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.OpenInNew, contentDescription = "External player",
                            modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                // PictureInPictureParams and enterPictureInPictureMode need API 26, so the button
                // is omitted on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            runCatching {
                                // Controls are hidden before the mode switch, and they stay hidden
                                // even if the request then fails. If context is not an Activity,
                                // the safe cast yields null and only the hiding happens.
                                // Exceptions from the call are absorbed by runCatching. The aspect
                                // ratio is fixed at 16:9 whatever the stream's own shape.
                                controlsVisible.value = false
                                val aspect = Rational(16, 9)
                                (context as? Activity)?.enterPictureInPictureMode(
                                    PictureInPictureParams.Builder().setAspectRatio(aspect).build())
                            }
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.PictureInPictureAlt, contentDescription = "Picture in picture",
                                modifier = Modifier.size(20.dp), tint = Color.White)
                        }
                }
                // The zap buttons appear only for live items when Playback.channels has more than
                // one entry. Both buttons pass the same shared state to zapBy and differ only in
                // the last argument: -1 for down and 1 for up.
                if (i.isLive && Playback.channels.size > 1) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            zapBy(context, item, zapName, lockOwner, triedUrls, triedFeeds, failoverTried, repo,
                                lockedCats, lockedChs, catchup, infoChannel, infoShown, infoSeq,
                                castPlayer, player, casting, castProgress, videoRes, -1)
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Channel down",
                                modifier = Modifier.size(24.dp), tint = Color.White)
                        }
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            zapBy(context, item, zapName, lockOwner, triedUrls, triedFeeds, failoverTried, repo,
                                lockedCats, lockedChs, catchup, infoChannel, infoShown, infoSeq,
                                castPlayer, player, casting, castProgress, videoRes, 1)
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Channel up",
                                modifier = Modifier.size(24.dp), tint = Color.White)
                        }
                }
                // Multi-feed: pick another feed carrying the channel currently on screen.
                if (i.isLive && feeds.value.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    // This only sets showFeeds to true; the list in feeds decides whether the
                    // button is shown at all.
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            showFeeds.value = true
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.SwapHoriz, contentDescription = "Other feeds",
                                modifier = Modifier.size(22.dp), tint = Color.White)
                        }
                }
                // Channel-history recall (last-channel toggle), like TV flip.
                if (i.isLive && Playback.lastChannel != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(44.dp).background(Color(0x22FFFFFF), CircleShape).tvFocusBorder(22).clickable {
                            // lastChannel is checked twice: once when composing to decide whether
                            // the button exists, and again at click through ?.let. If it became
                            // null in between, the click does nothing. Otherwise that channel is
                            // passed as the final argument to zapTo.
                            Playback.lastChannel?.let {
                                zapTo(lockOwner, triedUrls, triedFeeds, failoverTried, repo, lockedCats, lockedChs,
                                    catchup, item, zapName, infoChannel, infoShown, infoSeq, castPlayer, player,
                                    casting, castProgress, context, videoRes, it)
                            }
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Rounded.Replay, contentDescription = "Last channel",
                                modifier = Modifier.size(22.dp), tint = Color.White)
                        }
                }
                // Record the current live stream.
                if (i.isLive) {
                    Spacer(Modifier.width(8.dp))
                    // The button counts as recording only when recordingActive equals this item's
                    // streamId. If another stream is being recorded, this channel shows the record
                    // icon and a press calls start. The label passed to start is the subtitle,
                    // falling back to the title when the subtitle is null.
                    val recording = currentRecordingActive == i.streamId
                    Box(Modifier.size(44.dp).background(if (recording) Color(0x33FF5A5A) else Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22).clickable {
                            val current = item.value
                            // recording was captured at composition, while current is read at
                            // click. The choice between stop and start therefore follows what was
                            // on screen, and start receives the item playing now.
                            if (recording) RecordingService.stop(context) else RecordingService.start(
                                context, current.url, current.subtitle ?: current.title, current.title, current.streamId)
                        }, contentAlignment = Alignment.Center) {
                            Icon(if (recording) Icons.Rounded.Stop else Icons.Rounded.FiberManualRecord,
                                contentDescription = stringResource(R.string.record),
                                modifier = Modifier.size(24.dp), tint = Color(0xFFFF5A5A))
                        }
                }
            }
            // Center transport
            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                // Seek back goes through transport resolved at click time, so the same button acts
                // on whichever player that call returns, which depends on castPlayer, player and
                // casting.
                Box(Modifier.size(52.dp).tvFocusBorder(26).clickable {
                        transport(
                        castPlayer, player, casting).seekBack()
                    }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Replay10, stringResource(R.string.player_rewind), modifier = Modifier.size(38.dp),
                            tint = Color.White)
                    }
                // Play or pause is decided from tr.isPlaying at click time, not from
                // currentIsPlaying. Starting playback also hides the controls; pausing leaves them
                // up. While buffering, a spinner replaces the icon, but the button still responds.
                Box(Modifier.size(76.dp).background(XBlue, CircleShape).tvFocusBorder(22).clickable {
                            val tr = transport(castPlayer, player, casting)
                            if (tr.isPlaying) tr.pause() else { tr.play(); controlsVisible.value = false }
                        }, contentAlignment = Alignment.Center) {
                        if (currentBuffering) {
                            CircularProgressIndicator(Modifier.size(34.dp), color = Color.White, strokeWidth = 3.dp)
                        } else {
                            Icon(if (currentIsPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = stringResource(if (currentIsPlaying) R.string.player_pause else R.string.player_play),
                                modifier = Modifier.size(44.dp), tint = Color.White)
                        }
                    }
                // Seek forward mirrors the rewind button, with transport resolved again on each
                // click.
                Box(Modifier.size(52.dp).tvFocusBorder(26).clickable {
                        transport(
                        castPlayer, player, casting).seekForward()
                    }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Forward30, stringResource(R.string.player_forward),
                            modifier = Modifier.size(38.dp), tint = Color.White)
                    }
            }
            // Bottom: timeline (VOD) or LIVE + scrub-to-live
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // "From the start" -> entry into a past programme.
                val cu = catchup.value
                // This row depends only on catchup being non-null, not on isLive. Back-to-live
                // hands all the shared playback state to backToLive.
                if (cu != null) {
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.from_the_start),
                            color = Color(0xFFB9C4DC), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        Row(modifier = Modifier
                            .background(XBlue, RoundedCornerShape(20.dp))
                            .tvFocusBorder(22)
                            .clickable {
                                // Toggle back to live.
                                backToLive(repo, catchup, item, castPlayer, player, casting, castProgress, context, videoRes)
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.SkipNext, null, modifier = Modifier.size(18.dp), tint = Color.White)
                                Spacer(Modifier.width(6.dp))
                                Text(stringResource(R.string.back_to_live), color = Color.White, fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold)
                            }
                    }
                }
                // Timeline scrubber, VOD only.
                if (!i.isLive && currentDuration > 0L) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(fmt(currentPosition), color = Color.White, fontSize = 12.sp)
                        // Position is clamped into the range, so position 125000 with duration
                        // 120000 draws the thumb at the end. onValueChange seeks on every drag
                        // step with the float truncated to Long, so dragging seeks continuously
                        // rather than once on release.
                        Slider(
                            value = currentPosition.coerceIn(0L, currentDuration).toFloat(),
                            onValueChange = { transport(castPlayer, player, casting).seekTo(it.toLong()) },
                            valueRange = 0f..currentDuration.toFloat(), modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 10.dp),
                            colors = SliderDefaults.colors(
                                thumbColor = XBlueBright, activeTrackColor = XBlue, inactiveTrackColor = Color(0x55FFFFFF)))
                        Text(fmt(currentDuration), color = Color.White, fontSize = 12.sp)
                    }
                } else if (i.isLive) {
                    // Live status row.
                    epgNow.value?.let { now ->
                        // Upcoming programmes within the next three hours.
                        val horizon = System.currentTimeMillis() / 1000 + 10800
                        val futureProgrammes = epgList.value.filter { it.start >= now.stop && it.start < horizon }
                        EpgBar(now, futureProgrammes.take(5))
                        Spacer(Modifier.height(10.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label and its colour depend only on currentAtLiveEdge. Away from the
                        // edge it reads as timeshift paused, even if playback is running behind
                        // live.
                        Text(
                            stringResource(if (currentAtLiveEdge) R.string.live else R.string.timeshift_paused),
                            color = Color(if (currentAtLiveEdge) 0xFFFF5A5A else 0xFFB9C4DC),
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Start Over — replay the current programme from its own start.
                        val nowPg = epgNow.value
                        if (nowPg != null) {
                            // The clock is read again here, separately from the horizon above, so
                            // the two can differ by a moment.
                            val nowSec2 = System.currentTimeMillis() / 1000
                            // Integer division truncates: a programme that started at 1000 s, read
                            // at 1450 s, gives 450 / 60 = 7 minutes. Anything under 60 seconds
                            // gives 0, which keeps the button hidden.
                            val minsInto = ((nowSec2 - nowPg.start) / 60).toInt()
                            // Start-over needs four conditions: an archive on the item, playback
                            // at the live edge, at least one minute into the programme, and the
                            // programme not yet past its stop time. Watching in timeshift, or an
                            // EPG entry that has already ended, hides it.
                            val canStartOver = i.hasArchive && currentAtLiveEdge
                                && minsInto >= 1 && nowSec2 < nowPg.stop
                            if (canStartOver) {
                                Row(modifier = Modifier
                                    .background(Color(0x33FFFFFF), RoundedCornerShape(20.dp))
                                    .tvFocusBorder(22)
                                    .clickable { startProgrammeOver(nowPg, repo, item, catchup, castPlayer, player, casting, castProgress, context, videoRes) }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Rounded.Replay, null, modifier = Modifier.size(18.dp), tint = Color.White)
                                        Spacer(Modifier.width(6.dp))
                                        Text(stringResource(R.string.start_over), color = Color.White, fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold)
                                        Spacer(Modifier.width(6.dp))
                                        // The start_over_in string is formatted with minsInto, the
                                        // same truncated minute count used in the one-minute
                                        // check.
                                        Text(stringResource(R.string.start_over_in, minsInto),
                                            color = Color(0xFFB9C4DC), fontSize = 11.sp)
                                    }
                                Spacer(Modifier.width(8.dp))
                            }
                        }
                        // This back-to-live button appears only when playback is behind the live
                        // edge. It is separate from the catch-up button above, which calls
                        // backToLive.
                        if (!currentAtLiveEdge) {
                            Row(modifier = Modifier
                                .background(XBlue, RoundedCornerShape(20.dp))
                                .tvFocusBorder(22)
                                .clickable {
                                    // The seek is issued before play, so playback resumes from the
                                    // default position rather than from where it was held.
                                    // transport is resolved separately for each of the two calls.
                                    transport(castPlayer, player, casting).seekToDefaultPosition()
                                    transport(castPlayer, player, casting).play()
                                }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Rounded.SkipNext, null, modifier = Modifier.size(18.dp), tint = Color.White)
                                    Spacer(Modifier.width(6.dp))
                                    Text(stringResource(R.string.back_to_live), color = Color.White, fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold)
                                }
                        }
                    }
                }
            }
        }
    }
}
