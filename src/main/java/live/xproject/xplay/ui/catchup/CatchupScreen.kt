/*
 * Lists a channel's past programmes that can be played back, and starts one. A LaunchedEffect
 * keyed on streamId fetches the full guide on the IO dispatcher. It keeps entries whose start and
 * stop parse as seconds, that have ended and that are flagged as archived, decodes their titles
 * and sorts them newest first. programmes is null while loading and empty when nothing matches or
 * anything fails. Otherwise it feeds a list whose rows set Playback.current to that span's archive
 * URL and then call onPlay.
 */
package live.xproject.xplay.ui.catchup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.live.decodeBase64
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The channel's past programmes that the panel keeps in its archive, newest first; one plays
 * through its archive URL. catchup_empty when there are none (or the guide can't be read).
 */
@Composable
fun CatchupScreen(streamId: Int, channelName: String, onBack: () -> Unit, onPlay: () -> Unit) {
    val repo = ServiceLocator.xtream
    // Keying remember on streamId resets the state to null, the loading state, when the screen is
    // shown for another channel, in step with the effect's restart.
    var programmes by remember(streamId) { mutableStateOf<List<Programme>?>(null) }
    LaunchedEffect(streamId) {
        // runCatching turns any network or parsing failure into an empty list, so an unreadable
        // guide shows catchup_empty rather than an error.
        programmes = runCatching {
            // Guide times are compared in Unix seconds, so milliseconds are divided by 1000.
            val nowSec = System.currentTimeMillis() / 1000
            withContext(Dispatchers.IO) { repo.fullEpg(streamId) }.mapNotNull { l ->
                val start = l.startTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
                // With nowSec = 5000, an entry ending at 4800 with hasArchive 1 is kept. One
                // ending at 5200 is still running and is dropped, and one with hasArchive 0 is
                // dropped.
                val stop = l.stopTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
                // Only ended programmes the panel marks as archived can be played back.
                if (stop > nowSec || l.hasArchive != 1) null else Programme(decodeBase64(l.title), start, stop)
            }.sortedByDescending { it.startTs }
        }.getOrDefault(emptyList())
    }
    // One formatter is remembered per composition. Day and month names follow the device locale,
    // and times use the device's default time zone.
    val fmt = remember { SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()) }
    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(11.dp)).tvFocusBorder(11).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(channelName, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(stringResource(R.string.catchup_hint), color = XMuted, fontSize = 12.sp)
            }
        }
        // Copying the delegated state into a local lets it smart-cast after the null check.
        val list = programmes
        when {
            list == null -> LoadingState()
            list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.catchup_empty), color = XMuted)
            }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
                // Lazy list keys must be unique, so this list relies on no two archived programmes
                // starting in the same second.
                items(list, key = { it.startTs }) { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
                            .background(XSurface).tvFocusBorder(10)
                            .clickable {
                                // The archive URL is built from this programme's own start and
                                // stop seconds. hasArchive = true marks the item as archive
                                // playback.
                                Playback.current = PlayItem(p.title, repo.archiveUrl(streamId, p.startTs, p.stopTs),
                                    false, channelName, streamId = streamId, hasArchive = true)
                                // Playback.current is assigned before onPlay runs, so it already
                                // holds this item when navigation starts.
                                onPlay()
                            }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // startTs is in seconds and Date takes milliseconds, so a start of 1200
                        // becomes Date(1200000).
                        Text(fmt.format(Date(p.startTs * 1000)), color = XMuted, fontSize = 12.sp,
                            modifier = Modifier.width(130.dp))
                        // One line with an ellipsis keeps every row the same height next to the
                        // fixed 130dp time column.
                        Text(p.title, color = Color.White, fontSize = 14.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
