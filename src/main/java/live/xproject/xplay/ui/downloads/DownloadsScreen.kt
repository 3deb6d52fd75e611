/*
 * Lists offline downloads by reading Downloads.snapshot into local state once a second, and draws
 * each one as a row with its title, subtitle, status and a delete button. A tap on a finished row
 * puts an offline PlayItem in Playback.current and then calls onPlay; rows that are still running
 * or have failed take no tap. Deleting calls Downloads.remove directly, and because the list only
 * changes when it is polled, the row disappears on the next one-second read rather than at once.
 */
package live.xproject.xplay.ui.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The offline downloads with their progress. A finished one plays from the download cache; the
 * bin removes one, finished or not.
 */
@Composable
fun DownloadsScreen(onBack: () -> Unit, onPlay: () -> Unit) {
    // The same context is passed to every snapshot and remove call.
    val context = LocalContext.current
    // This is empty until the first snapshot lands, so the first frame shows the empty message
    // even when downloads exist.
    var rows by remember { mutableStateOf(emptyList<Downloads.Row>()) }
    // The download index is read again every second while the screen is shown.
    LaunchedEffect(Unit) { while (true) { rows = Downloads.snapshot(context); delay(1000) } }

    // statusBarsPadding keeps the header below the system status bar.
    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        // Header: a back button that calls onBack, then the title.
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Text(stringResource(R.string.downloads_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The empty message fills the rest of the screen and is centred in it.
        if (rows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.downloads_empty), color = XMuted, fontSize = 14.sp)
            }
        } else LazyColumn(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by download key, so each row keeps its identity while the list is
            // replaced every second and while entries are removed.
            items(rows, key = { it.key }) { row ->
                val m = row.meta
                // clickable(enabled = row.done) gives unfinished and failed rows no tap action.
                // The padding comes after clickable, so the padded area is part of the tap target.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface)
                        .tvFocusBorder(12)
                        .clickable(enabled = row.done) {
                            // Offline: the player reads the media from the download cache.
                            Playback.current = PlayItem(m.title, row.url, isLive = false, subtitle = m.subtitle,
                                contentType = m.type, contentId = m.contentId, poster = m.poster, ext = m.ext,
                                episodeId = m.episodeId, offline = true)
                            // The item is stored before onPlay, so the player opened next finds
                            // it.
                            onPlay()
                        }
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text all the width the delete button leaves.
                    Column(Modifier.weight(1f)) {
                        Text(m.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Done is checked before failed, as on the detail screen.
                        val label = when {
                            // For example, a download that is not done, has not failed and is at
                            // 42 percent gets the downloading string followed by " 42%".
                            row.done -> stringResource(R.string.downloaded)
                            row.failed -> "Failed"
                            else -> stringResource(R.string.downloading) + " ${row.percent}%"
                        }
                        // listOfNotNull drops a missing subtitle, so an entry without one shows
                        // only the status. Finished rows are muted and all other rows are blue.
                        Text(listOfNotNull(m.subtitle, label).joinToString(" · "),
                            color = if (row.done) XMuted else XBlue, fontSize = 12.sp)
                    }
                    // The download is removed by the same key the list is keyed on; this works
                    // whether the download has finished, is running or has failed.
                    IconButton(onClick = { Downloads.remove(context, row.key) }, modifier = Modifier.tvFocusBorder(20)) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.delete), tint = XMuted, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}
