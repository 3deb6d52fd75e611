/*
 * Shows a dialog for picking the drive where new recordings are saved, listing each RecVolume with
 * its free and total space and a check on the chosen key. A null list means the volumes are still
 * being loaded, so a placeholder line is shown instead of rows. Tapping a row only reports its key
 * through onPick; storing the choice and closing the dialog are left to the caller. On TV, a
 * remembered map of FocusRequesters, filled while the rows compose, lets a one-time effect move
 * focus to the chosen row or else the first row.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.SdStorage
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.data.prefs.RecVolume
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

// Recording storage dialog: lists the available drives, marks the chosen one,
// and warns when the chosen drive is missing or a recording is running.
@Composable
internal fun RecStorageDialog(list: List<RecVolume>?, chosen: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Read once per composition and used only to decide whether the opening focus request runs.
    val tv = isTv()
    // stream id of the running recording, to show the "next one" note
    val running by RecordingController.activeStreamId.collectAsStateWithLifecycle()
    // focus entry per row so the d-pad can land on them
    val focusers = remember { HashMap<String, FocusRequester>() }
    // False while the list is null, and also when the saved key matches no listed volume; both
    // cases feed the missing-drive warning and the focus fallback.
    val present = list?.any { it.key == chosen } == true
    // An empty value here makes the focus effect fall back to the first row instead of a key that
    // has no row.
    val initFocus = if (present) chosen else ""
    Dialog(onDismissRequest = onDismiss) {
        // put focus on the current choice on tv. keyed on when the list loads so
        // it runs once, after the rows exist.
        LaunchedEffect(list != null) {
            // Because the effect key is list != null, it runs once with false (doing nothing) and
            // again when the list first arrives. Later changes to the list's contents do not rerun
            // it.
            if (tv && list != null) {
                // Example: with chosen "b" absent from rows a and c, initFocus is empty, so focus
                // goes to row a.
                val key = if (initFocus.isNotEmpty()) initFocus else list.firstOrNull()?.key
                // The map lookup can miss if no row registered that key; runCatching also swallows
                // any exception from requestFocus, so a failed focus request never breaks the
                // dialog.
                key?.let { focusers[it] }?.let { runCatching { it.requestFocus() } }
            }
        }
        Column(
            Modifier.fillMaxWidth()
                .background(XSurfaceElevated, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text("Recording storage", color = XBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "New recordings are saved here. The ones you already have stay where " +
                    "they are and still play from Recordings.",
                color = XMuted,
                fontSize = 12.sp
            )
            // says clearly what happens now the saved drive isn't plugged in
            if (chosen.isNotBlank() && list != null && !present) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "The drive you chose is not connected. Recordings go to internal storage until it is back.",
                    color = Color(0xFFFFB454),
                    fontSize = 12.sp
                )
            }
            // Any non-null stream id counts as running; the id's value itself is not shown.
            if (running != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "A recording is running. It stays where it started; the next one uses your choice.",
                    color = XMuted,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            // Null and empty are different here: null shows the loading text, while an empty list
            // draws no rows and no single-drive hint.
            if (list == null) {
                Text("Looking for SD cards and USB drives...", color = XMuted, fontSize = 12.sp)
            } else {
                // tell apart multiple unnamed external rows so the user can pick
                val unnamedExt = list.count { !it.internal && it.name == null }
                // Counts unnamed external rows in list order, so numbering follows the order in
                // which the volumes were supplied.
                var extIdx = 0
                list.forEach { it ->
                    val title = when {
                        it.internal -> "Internal storage"
                        it.name != null -> it.name
                        else -> {
                            extIdx += 1
                            // Example: with two unnamed external drives, the first gets extIdx 1
                            // and the plain label, the second gets "SD card or USB drive 2". With
                            // only one unnamed drive, it always gets the plain label.
                            if (unnamedExt > 1 && extIdx > 1) "SD card or USB drive $extIdx" else "SD card or USB drive"
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(XSurface)
                            .let { m ->
                                val fr = focusers.getOrPut(it.key) { FocusRequester() }
                                // getOrPut reuses the same FocusRequester for a key across
                                // recompositions, so the focus effect finds the instance actually
                                // attached to the row. Entries are never removed from the map.
                                m.focusRequester(fr).tvFocusBorder(12).clickable { onPick(it.key) }
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            if (it.internal) Icons.Rounded.Storage else Icons.Rounded.SdStorage,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = XBlue
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // long names ellipsize on one line so they can't blow out the row
                            Text(
                                title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Both sizes go through sizeText, so the row shows whatever units that
                            // helper produces.
                            Text(
                                "${sizeText(it.free)} free of ${sizeText(it.total)}",
                                color = XMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Compared by key, so the check mark appears on every row whose key equals
                        // chosen, and on none when the saved drive is absent.
                        if (it.key == chosen) {
                            Spacer(Modifier.width(10.dp))
                            Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = XBlue)
                        }
                    }
                }
                // Fires whenever exactly one entry is listed, whatever that entry is.
                if (list.size == 1) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "No SD card or USB drive found. Plug one in, then open this again.",
                        color = XMuted,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
