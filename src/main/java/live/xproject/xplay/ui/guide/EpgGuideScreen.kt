/*
 * Renders a scrolling TV-guide grid for live channels: a header of half-hour time labels above one
 * row per channel, with programme blocks laid along a shared horizontal timeline. Data comes from
 * EpgGuideViewModel state, and each row asks the model for its own guide data once it is composed.
 * The header and every row use one ScrollState, so they scroll sideways together. Parental locks
 * from ServiceLocator.locks control category selection, row content and guide loading, and prompts
 * are tied to an owner token that is cancelled when the screen leaves composition. Tapping a
 * channel or block starts playback through play, and long-pressing a future block sets a reminder.
 */
package live.xproject.xplay.ui.guide

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.Reminders
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.CategoryChips
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.LockedPlaceholder
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * At PX_PER_MIN dp per minute the 240-minute window is 240 × 4.2 = 1008 dp wide, and each
 * 30-minute header slot is 30 × 4.2 = 126 dp.
 */
private const val WINDOW_MIN = 240   // 4-hour guide window
private const val PX_PER_MIN = 4.2f
private const val SLOT_MIN = 30      // header slot = 30 min
/**
 * Width of the fixed channel column; the header Spacer uses the same value so the time labels
 * start where the programme strip starts.
 */
private const val CH_COL_DP = 116
/**
 * Floor width for a programme block, so a 10-minute programme (42 dp) is drawn at 96 dp; the extra
 * width is not subtracted from later gaps, so blocks after it sit further right.
 */
private const val MIN_BLOCK_DP = 96f

/**
 * Shows loading, then error, then a locked placeholder, then the channel list, in that order of
 * precedence; the lock check runs only once data is loaded and no error is set.
 */
@Composable
fun EpgGuideScreen(onOpenPlayer: () -> Unit, model: EpgGuideViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val xtream = ServiceLocator.xtream
    val hScroll = rememberScrollState()
    // One formatter is created per screen and passed to every row, formatting epoch times as
    // 24-hour HH:mm in the default time zone.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // Window start aligned to the 30-min slot.
    val nowSec = System.currentTimeMillis() / 1000
    // Keyed on the slot index, so the window moves only when the current time crosses a 30-minute
    // boundary; e.g. nowSec 4000 gives 4000 / 1800 = 2, so windowStart = 3600.
    val windowStart = remember(nowSec / (SLOT_MIN * 60)) { (nowSec / (SLOT_MIN * 60)) * (SLOT_MIN * 60) }
    // The window always covers 240 × 60 = 14400 seconds after its aligned start.
    val windowEnd = windowStart + WINDOW_MIN * 60

    val lockedChannels by ServiceLocator.locks.lockedChannels
        .collectAsStateWithLifecycle(initialValue = emptySet<Int>())
    val lockedCategories by ServiceLocator.locks.lockedLiveCategories
        .collectAsStateWithLifecycle(initialValue = emptySet<String>())
    // Identity token for this screen's lock prompts, so they can be cancelled together through
    // ParentalLock.cancelFor when the screen is disposed.
    val lockOwner = remember { Any() }
    DisposableEffect(Unit) { onDispose { ParentalLock.cancelFor(lockOwner) } }
    // Reload once the parental lock becomes unlocked.
    val unlocked = ParentalLock.unlocked
    // The effect restarts whenever the unlocked value changes, but it only reloads when the value
    // read at that moment is true.
    LaunchedEffect(unlocked) {
        if (ParentalLock.unlocked) model.onUnlocked()
    }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Text(stringResource(R.string.guide_title),
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 2.dp))
        // The chips receive the locked ids and the current unlock state, so they can mark held
        // categories.
        CategoryChips(state.categories, state.selectedCategory, onSelect = { id ->
            if (ParentalLock.isCategoryLocked(id, lockedCategories)) {
                // The selection is applied only after the prompt succeeds, and is then forced, so
                // a held category that is already selected loads too.
                ParentalLock.ask(lockOwner) { model.selectCategory(id, force = true) }
            } else model.selectCategory(id)
        },
            lockedIds = lockedCategories, unlocked = ParentalLock.isUnlocked(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp))

        // Time header, offset by the channel column so it lines up with the program blocks.
        Row(Modifier.fillMaxWidth().height(26.dp)) {
            // Matches the channel column width so that slot i lines up with minute i × 30 of each
            // row's strip.
            Spacer(Modifier.width(CH_COL_DP.dp))
            // Uses the same hScroll as the rows, so scrolling the header moves every row and
            // scrolling a row moves the header.
            Row(Modifier.horizontalScroll(hScroll)) {
                // 240 / 30 + 1 = 9 labels, the last marking the window end; at 126 dp each they
                // span 1134 dp, past the 1008 dp strip, so the final label has room.
                val slots = (WINDOW_MIN / SLOT_MIN) + 1
                for (i in 0 until slots) {
                    // Slot i starts at windowStart + i × 1800 seconds, multiplied by 1000 because
                    // Date takes milliseconds; only the first label is drawn in blue.
                    val t = timeFmt.format(Date((windowStart + i * SLOT_MIN * 60) * 1000))
                    Text(t, color = if (i == 0) XBlue else XMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width((SLOT_MIN * PX_PER_MIN).dp))
                }
            }
        }

        when {
            state.loading -> LoadingState()
            // model::load is passed as the retry action.
            state.error != null -> ErrorState(state.error!!, model::load)
            ParentalLock.isCategoryLocked(state.selectedCategory, lockedCategories) ->
                LockedPlaceholder({ ParentalLock.ask(lockOwner) { model.onUnlocked() } })
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 20.dp)) {
                // Keying by streamId keeps each row's effect and state attached to its channel
                // when the list changes.
                items(state.channels, key = { it.streamId }) { stream ->
                    // A row's guide loads once it is shown, unless its channel is locked.
                    LaunchedEffect(stream.streamId, state.selectedCategory, lockedChannels) {
                        // Because lockedChannels is a key, unlocking a channel restarts this
                        // effect and requests its guide; a locked channel is never requested.
                        if (stream.streamId !in lockedChannels) model.ensureEpg(stream.streamId)
                    }
                    GuideRow(stream = stream, channelLocked = stream.streamId in lockedChannels,
                        categoryLocked = stream.categoryId in lockedCategories,
                        programs = state.epg[stream.streamId],
                        windowStart = windowStart, windowEnd = windowEnd, nowSec = nowSec,
                        hScroll = hScroll, timeFmt = timeFmt,
                        onPlay = { play(xtream, onOpenPlayer, stream) })
                }
            }
        }
    }
}

/**
 * Stores the item in Playback.current before calling onOpenPlayer, so the player can read it when
 * it opens; hasArchive is true only when tvArchive equals 1.
 */
internal fun play(xtream: XtreamRepository, onOpenPlayer: () -> Unit, stream: LiveStream) {
    Playback.current = PlayItem(stream.name, xtream.liveUrl(stream.streamId), isLive = true,
        streamId = stream.streamId, logo = stream.streamIcon, hasArchive = stream.tvArchive == 1,
        categoryId = stream.categoryId)
    onOpenPlayer()
}

/**
 * Draws a fixed channel cell, then a strip whose content is chosen in order: a single lock block
 * if the channel is locked, a blank spacer while programmes are null, a "no EPG" block if nothing
 * overlaps the window, otherwise programme blocks with gaps between them. A category lock alone
 * only adds the lock mark beside the name.
 */
@Composable
internal fun GuideRow(stream: LiveStream, channelLocked: Boolean, categoryLocked: Boolean = false,
                     programs: List<EpgProg>?, windowStart: Long, windowEnd: Long, nowSec: Long,
                     hScroll: ScrollState, timeFmt: SimpleDateFormat, onPlay: () -> Unit) {
    val rCtx = LocalContext.current
    // The scope is cancelled when the row leaves composition, which also cancels a reminder save
    // that has not finished.
    val rScope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().height(56.dp).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.width(CH_COL_DP.dp).clip(RoundedCornerShape(8.dp)).background(XSurface)
                .tvFocusBorder(8)
                .clickable(onClick = onPlay)
                .padding(horizontal = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosterImage(stream.streamIcon, Modifier.size(32.dp), 6, ContentScale.Fit, true)
            Spacer(Modifier.width(7.dp))
            // Channel name wraps over up to two lines.
            Text(stream.name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 13.sp,
                modifier = Modifier.weight(1f, fill = false))
            if (channelLocked || categoryLocked) {
                Spacer(Modifier.width(3.dp))
                // The first argument is true only when the lock comes from the category and not
                // from the channel itself.
                LockMark(!channelLocked, XMuted, 12.dp, false)
            }
        }
        Row(Modifier.horizontalScroll(hScroll).fillMaxWidth()) {
            val blockShape = RoundedCornerShape(8.dp)
            if (channelLocked) {
                // The lock block spans the full 1008 dp window and stays clickable for playback.
                Box(Modifier.width((WINDOW_MIN * PX_PER_MIN).dp).height(50.dp).padding(end = 4.dp)
                    .clip(blockShape).background(XSurface).tvFocusBorder(8)
                    .clickable(onClick = onPlay),
                    contentAlignment = Alignment.CenterStart) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(start = 10.dp)) {
                        Icon(Icons.Rounded.Lock, contentDescription = null,
                            tint = XMuted, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.chmenu_locked), color = XMuted, fontSize = 12.sp)
                    }
                }
            } else if (programs == null) {
                Box(Modifier.width((WINDOW_MIN * PX_PER_MIN).dp).height(50.dp))
            } else {
                // Keeps programmes overlapping the window; with window 3600–18000, a 3000–4000
                // programme is kept, but 18000–19800 is dropped because its start is not before
                // windowEnd.
                val visible = programs.filter { it.stop > windowStart && it.start < windowEnd }
                if (visible.isEmpty()) {
                    Box(
                        Modifier.width((WINDOW_MIN * PX_PER_MIN).dp).height(50.dp)
                            .padding(end = 4.dp).clip(blockShape).background(XSurface).tvFocusBorder(8)
                            .clickable(onClick = onPlay),
                        contentAlignment = Alignment.CenterStart,
                    ) { Text("  " + stringResource(R.string.no_epg), color = XMuted, fontSize = 12.sp) }
                } else {
                    // Tracks, in seconds, where the last drawn block ended; blocks go in list
                    // order, so the list is expected to be sorted by start time and free of
                    // overlaps.
                    var cursor = windowStart
                    visible.forEach { p ->
                        val start = maxOf(p.start, windowStart)
                        // Clips to the window; a 3000–5400 programme with windowStart 3600 becomes
                        // 3600–5400, i.e. 30 minutes = 126 dp.
                        val end = minOf(p.stop, windowEnd)
                        if (start > cursor) {
                            // Empty time before a block becomes a spacer; cursor 3600 and start
                            // 4500 leave 15 minutes, so 63 dp.
                            Box(Modifier.width(((start - cursor) / 60f * PX_PER_MIN).dp).height(58.dp))
                        }
                        val w = ((end - start) / 60f * PX_PER_MIN).dp
                        val width = maxOf(w, MIN_BLOCK_DP.dp)
                        // Start is inclusive and stop exclusive, so a programme ending exactly at
                        // nowSec is no longer highlighted.
                        val isNow = p.start <= nowSec && nowSec < p.stop
                        // Long-press a future programme to set a reminder.
                        val isFuture = p.start > nowSec
                        Box(Modifier.width(width).height(50.dp).padding(end = 4.dp)
                            .clip(blockShape)
                            .background(if (isNow) XBlue else XSurfaceElevated)
                            .tvFocusBorder(8)
                            .combinedClickable(
                                onClick = onPlay,
                                onLongClick = {
                                    val startMs = p.start * 1000
                                    if (isFuture && Reminders.schedule(rCtx, startMs, stream.name, p.title)) {
                                        // Only when schedule returns true is the reminder saved
                                        // and the toast shown; the id is derived from channel
                                        // name, title and start time, so the same programme always
                                        // maps to the same id.
                                        val id = Reminders.idFor(stream.name, p.title, startMs)
                                        rScope.launch { ServiceLocator.reminders.set(id, stream.name, p.title, startMs) }
                                        Toast.makeText(rCtx, "Reminder set for " + p.title, Toast.LENGTH_SHORT).show()
                                    }
                                })
                            .padding(horizontal = 7.dp, vertical = 5.dp),
                            contentAlignment = Alignment.TopStart) {
                            Column(verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start) {
                                // Title wraps over up to two lines.
                                Text(p.title.ifBlank { "-" }, color = Color.White, fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                                    overflow = TextOverflow.Ellipsis, lineHeight = 13.sp)
                                // Shows the programme's real start, even when the block was
                                // clipped to the window start.
                                Text(timeFmt.format(Date(p.start * 1000)),
                                    color = if (isNow) Color(0xFFE8EEFF) else XMuted,
                                    fontSize = 9.sp, lineHeight = 11.sp)
                            }
                        }
                        // Uses the clipped end, so a programme running past windowEnd leaves
                        // cursor at windowEnd.
                        cursor = end
                    }
                }
            }
        }
    }
}
