/*
 * Lists the stored recordings and lets the user play or delete each one. RecordingsScreen joins
 * three sources for every row: the recordings flow from the store, the controller's
 * activeStreamId, and a map from recording id to RecPlace that the store builds with locate each
 * time the list changes. Together these give each row its status label and decide what a tap does:
 * show a toast, or call play and then onPlay. play writes Playback.episodes and Playback.current
 * before onPlay runs, so both are already set when the next screen reads them. Deletes run on the
 * screen's coroutine scope, and a toast appears when remove returns false.
 */
package live.xproject.xplay.ui.recordings

import android.net.Uri
import android.text.format.Formatter
import android.widget.Toast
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.RecPlace
import live.xproject.xplay.data.prefs.Recording
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The live recordings, newest first, with their size and where they are. A tap plays the
 * recording from its file, its other parts queued after it; the bin deletes it.
 */
@Composable
fun RecordingsScreen(onBack: () -> Unit, onPlay: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = ServiceLocator.recordings
    // The flow starts from an empty list, so the empty message can show until the store's first
    // emission arrives.
    val recordings by store.recordings.collectAsStateWithLifecycle(initialValue = emptyList())
    // Only whether this value is null is read here, and only together with a recording's own
    // recording flag.
    val running by RecordingController.activeStreamId.collectAsStateWithLifecycle()
    // produceState is keyed on recordings, so a new list runs locate again. The map stays at its
    // earlier value (empty at first) until locate returns, and meanwhile a recording missing from
    // it has a null place.
    val places by produceState(emptyMap<String, RecPlace>(), recordings) { value = store.locate(recordings) }
    // Remembered so one formatter serves every row. It prints the day, a short month name and
    // 24-hour time in the default locale.
    val timeFmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Text(stringResource(R.string.recordings_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (recordings.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.recordings_empty), color = XMuted, fontSize = 14.sp)
            }
        } else LazyColumn(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Recording ids are the item keys, so they must be unique within the list.
            items(recordings, key = { it.id }) { rec ->
                val place = places[rec.id]
                // An entry still marked as recording counts as one only while the service runs.
                val now = rec.recording && running != null
                // The branches are tried in order, so a live recording hides any place problem,
                // and an unreachable drive is reported before a missing file. For example,
                // reachable true with exists false gives the file-missing text, while reachable
                // false gives the drive text whatever exists says. Internal storage and unlocated
                // recordings get an empty label, which the filter below drops.
                val state = when {
                    now -> stringResource(R.string.recording_now)
                    place == null -> ""
                    !place.reachable -> stringResource(R.string.recstore_drive_missing)
                    !place.exists -> stringResource(R.string.recstore_file_missing)
                    place.internal -> ""
                    else -> place.name ?: stringResource(R.string.recstore_removable)
                }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface)
                        .tvFocusBorder(12)
                        .clickable {
                            // The comparison is true only for a located place whose file is
                            // absent. A null place, for example one not yet located, falls through
                            // and plays.
                            if (place?.exists == false) {
                                Toast.makeText(context, if (place.reachable) R.string.recstore_file_missing
                                    else R.string.recstore_drive_missing, Toast.LENGTH_SHORT).show()
                            } else {
                                // play runs first so that Playback already holds the queue and the
                                // current item when onPlay moves on.
                                play(rec, recordings)
                                onPlay()
                            }
                        }
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(rec.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Blank parts are removed before joining, so a blank channel and an empty
                        // state give "time · size" with no empty separators.
                        Text(
                            listOf(rec.channel, timeFmt.format(Date(rec.started)),
                                Formatter.formatShortFileSize(context, rec.sizeBytes), state)
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            color = if (now) XBlue else XMuted, fontSize = 12.sp,
                        )
                    }
                    // The row is not removed here. It disappears only when the recordings flow
                    // emits a list without it.
                    IconButton(onClick = {
                        scope.launch {
                            // A file on a drive that is not connected is deleted once the drive is back.
                            if (!store.remove(rec.id)) {
                                Toast.makeText(context, R.string.recstore_delete_later, Toast.LENGTH_LONG).show()
                            }
                        }
                    }, modifier = Modifier.tvFocusBorder(20)) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.delete), tint = XMuted, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

/** Plays [rec] from its file; the parts of the same recording follow it as the next items. */
private fun play(rec: Recording, all: List<Recording>) {
    // Parts are "<base>_2", "<base>_3" ... of the base id "rec_<start>".
    fun base(id: String) = id.split('_').take(2).joinToString("_")
    // Each item points at the local file through a file URI, is marked not live and offline, and
    // carries the recording id as its episodeId.
    fun item(r: Recording) = PlayItem(r.title, Uri.fromFile(File(r.path)).toString(), isLive = false,
        subtitle = r.channel, episodeId = r.id, offline = true)
    // base keeps the first two underscore-separated fields, so "rec_100_2" and "rec_100" both give
    // "rec_100". The tapped recording matches itself, so it is included in the queue, and the
    // parts are ordered by start time.
    Playback.episodes = all.filter { base(it.id) == base(rec.id) }.sortedBy { it.started }.map(::item)
    Playback.current = item(rec)
}
