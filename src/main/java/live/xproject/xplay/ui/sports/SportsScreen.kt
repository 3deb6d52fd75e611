/*
 * Renders the sports screen from SportsViewModel's state: a day strip, league chips when there are
 * leagues, then one card per visible fixture. Every choice goes back to the view model
 * (selectDate, selectLeague, toggleExpand, load), whose next state recomposes the screen. Only one
 * card can be expanded at a time, because expandedId is a single value and the channel lookup
 * result is shared by all cards. Picking a channel writes the play item and the zap list into
 * Playback before onPlay is called.
 */
package live.xproject.xplay.ui.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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
import java.util.TimeZone
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Used only for the live mark and the minute played in FixtureCard.
 */
private val LIVE_RED = Color(0xFFFF5A5A)

/**
 * The day's fixtures: a strip of days, the league chips, and a card per fixture that expands to
 * the panel's channels carrying it; picking one plays it through [onPlay].
 */
@Composable
fun SportsScreen(onBack: () -> Unit, onPlay: () -> Unit, vm: SportsViewModel = viewModel()) {
    // Collected with lifecycle awareness, so the flow is not collected while the screen is
    // stopped, and each new state recomposes the whole screen.
    val state by vm.state.collectAsStateWithLifecycle()
    // Parses the view model's ISO day strings. It is kept in UTC so that a day string becomes
    // midnight UTC and formats back to the same day whatever the device zone is.
    val iso = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    // This formatter is also in UTC. A day that iso parsed as midnight UTC would otherwise show as
    // the previous day in zones behind UTC.
    val dayLabel = remember { SimpleDateFormat("EEE d", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    // Today's UTC day, recomputed on each recomposition and compared with the strip entries. Near
    // local midnight it can differ from the device's local day.
    val today = iso.format(Date())

    Column(Modifier.fillMaxSize().background(XBg).padding(horizontal = 20.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back button carries the focus border so a TV remote can reach it.
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(XSurfaceElevated)
                    .tvFocusBorder(12).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = XBlue) }
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.sports_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // The day strip; today carries the live mark.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An entry that fails to parse, including a null from parse hitting the !!, is caught
            // by runCatching and shown as the raw string.
            items(state.stripDates) { d ->
                val label = runCatching { dayLabel.format(iso.parse(d)!!) }.getOrDefault(d)
                // Selection is a plain string match on selectedDate. While selectedDate is blank
                // (meaning today), no chip shows as selected.
                Chip(if (d == today) "$label · ${stringResource(R.string.sports_live)}" else label, d == state.selectedDate) {
                    vm.selectDate(d)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The league row and its spacer are dropped entirely when there are no leagues.
        if (state.leagues.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The catch-all chip maps to a null league, and visibleEvents then returns every
                // event of the day.
                item { Chip(stringResource(R.string.sports_all_leagues), state.selectedLeague == null) { vm.selectLeague(null) } }
                items(state.leagues) { l -> Chip(l.name, state.selectedLeague == l.id) { vm.selectLeague(l.id) } }
            }
            Spacer(Modifier.height(8.dp))
        }
        // visibleEvents filters on every read. It is read once here so that the branch choice and
        // the list use the same result.
        val events = state.visibleEvents
        when {
            // The order matters: loading and error are only shown when nothing is visible, so
            // fixtures already on screen stay there during a reload or after a failed one.
            state.loading && events.isEmpty() -> LoadingState(Modifier.weight(1f))
            // Retry simply calls load on the view model again.
            state.error != null && events.isEmpty() -> ErrorState(state.error!!, onRetry = { vm.load() }, modifier = Modifier.weight(1f))
            // This branch is reached when not loading, with no error, and nothing in the selected
            // league; a league filter can empty a non-empty day.
            events.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.sports_empty), color = XMuted, fontSize = 14.sp)
            }
            else -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by event id so each card keeps its identity when the list changes.
                // LazyColumn throws on duplicate keys, so ids must be unique within the day. Every
                // card gets the same expandedLoading and expandedChannels, but only the expanded
                // card shows them.
                items(events, key = { it.id }) { ev ->
                    FixtureCard(
                        ev = ev,
                        expanded = state.expandedId == ev.id,
                        looking = state.expandedLoading,
                        channels = state.expandedChannels,
                        onToggle = { vm.toggleExpand(ev.id) },
                        onPlay = { ch -> play(ch, state.expandedChannels); onPlay() },
                    )
                }
            }
        }
        // The credit sits below the list in every state, because the list branches take the
        // remaining weight.
        Text(stringResource(R.string.sports_credit), color = XMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/** The picked channel plays live; the fixture's other channels are the player's zap list. */
private fun play(ch: LiveStream, all: List<LiveStream>) {
    // The stream URL comes from the signed-in panel's liveUrl for the stream id. hasArchive is
    // true only when tvArchive is exactly 1.
    Playback.current = PlayItem(
        title = ch.name,
        url = ServiceLocator.xtream.liveUrl(ch.streamId),
        isLive = true,
        streamId = ch.streamId,
        logo = ch.streamIcon,
        hasArchive = ch.tvArchive == 1,
        categoryId = ch.categoryId,
    )
    // The zap list holds all channels found for the fixture, including the one picked, in the
    // order shown.
    Playback.channels = all.map { ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1, it.categoryId) }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The modifier order matters. Clip comes before background so the fill is rounded, and the
    // focus border and click come before padding so the whole padded chip reacts.
    Text(
        label, color = if (selected) Color.White else XMuted, fontSize = 13.sp, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) XBlue else XSurfaceElevated)
            .tvFocusBorder(20).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

@Composable
private fun FixtureCard(
    ev: SportsEvent,
    expanded: Boolean,
    looking: Boolean,
    channels: List<LiveStream>,
    onToggle: () -> Unit,
    onPlay: (LiveStream) -> Unit,
) {
    // ev.start is in seconds and is multiplied into milliseconds, so 3600 becomes 3,600,000 ms.
    // The time is formatted in the device's zone, unlike the UTC day strip, and is only recomputed
    // when start changes.
    val time = remember(ev.start) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ev.start * 1000)) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XSurface)) {
        Row(
            Modifier.fillMaxWidth().tvFocusBorder(14).clickable(onClick = onToggle).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kick-off time, or the live mark with the minute played.
            Column(Modifier.width(64.dp)) {
                // A live fixture replaces the kick-off time with the live mark, plus the minute
                // played when there is one.
                if (ev.live) {
                    Text(stringResource(R.string.sports_live), color = LIVE_RED, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    if (ev.progress.isNotBlank()) Text(ev.progress, color = LIVE_RED, fontSize = 11.sp)
                } else {
                    Text(time, color = Color.White, fontSize = 13.sp)
                    // The status line is hidden when blank or equal to "NS".
                    if (ev.status.isNotBlank() && ev.status != "NS") Text(ev.status, color = XMuted, fontSize = 11.sp)
                }
            }
            Column(Modifier.weight(1f)) {
                TeamLine(ev.home, ev.homeBadge, ev.homeScore)
                Spacer(Modifier.height(4.dp))
                TeamLine(ev.away, ev.awayBadge, ev.awayScore)
            }
            // The league name gets a fixed 120 dp slot and is ellipsized, so long names don't
            // squeeze the team lines.
            Text(ev.league, color = XMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(120.dp).padding(start = 8.dp))
        }
        // A collapsed card shows only the hint and returns from the Column, so the details and
        // channel lookup UI are never composed for it.
        if (!expanded) {
            Text(stringResource(R.string.sports_channels_open), color = XBlue, fontSize = 11.sp,
                modifier = Modifier.padding(start = 76.dp, bottom = 10.dp))
            return@Column
        }
        // The 76 dp start padding is the row's 12 dp padding plus the 64 dp time column, which
        // lines the details up under the team names.
        Column(Modifier.fillMaxWidth().padding(start = 76.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each detail line is left out when its value is blank.
            if (ev.sport.isNotBlank()) Detail(R.string.sports_sport, ev.sport)
            if (ev.round.isNotBlank()) Detail(R.string.sports_round, ev.round)
            if (ev.venue.isNotBlank()) Detail(R.string.sports_venue, ev.venue)
            // These are the broadcaster names from the fixture data, separate from the panel's own
            // channels listed below.
            if (ev.channels.isNotEmpty()) Detail(R.string.sports_on_tv, ev.channels.joinToString { it.name })
            Spacer(Modifier.height(4.dp))
            // The lookup-in-progress message takes precedence, so an empty list while searching
            // does not read as "no channels".
            when {
                looking -> Text(stringResource(R.string.sports_channels_looking), color = XMuted, fontSize = 12.sp)
                channels.isEmpty() -> Text(stringResource(R.string.sports_channels_none), color = XMuted, fontSize = 12.sp)
                else -> channels.forEach { ch ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(XSurfaceElevated)
                            .tvFocusBorder(10).clickable { onPlay(ch) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PosterImage(ch.streamIcon, Modifier.size(30.dp), 6, ContentScale.Fit, true)
                        Spacer(Modifier.width(10.dp))
                        Text(ch.name, color = Color.White, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                        // The icon has no content description because the row's text already names
                        // the channel.
                        Icon(Icons.Rounded.PlayArrow, null, tint = XBlue, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun TeamLine(name: String, badge: String, score: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank badge is passed as null rather than as an empty URL.
        PosterImage(badge.ifBlank { null }, Modifier.size(20.dp), 4, ContentScale.Fit)
        Spacer(Modifier.width(8.dp))
        Text(name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The score appears only once the fixture has one.
        if (score.isNotBlank()) Text(score, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Detail(label: Int, value: String) {
    // Shows the localized label and the value, wrapping to at most two lines before ellipsis.
    Text("${stringResource(label)}: $value", color = XMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
