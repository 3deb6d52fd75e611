package live.xproject.xplay.ui.settings

import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.UpdateManager
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

// The update card shows the current version, the update status and a button
// that checks for or installs updates.
@Composable
private fun UpdateCard() {
    val context = LocalContext.current
    // This scope is cancelled when the card leaves composition, which stops a running check or
    // download.
    val scope = rememberCoroutineScope()
    // Status text shown on the button while busy; non-null once an action has run.
    var status by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<UpdateManager.Info?>(null) }
    var checking by remember { mutableStateOf(false) }
    // False while info is null, and also when the last check returned a version that is not newer.
    val newer = info != null && UpdateManager.isNewer(info!!)
    // Labels are read here during composition because stringResource cannot be called from the
    // click handler or the coroutines below.
    val checkingLabel = stringResource(R.string.checking)
    val downloadingLabel = stringResource(R.string.downloading)
    val upToDateLabel = stringResource(R.string.up_to_date)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(XSurface, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.settings_updates), color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.app_version, UpdateManager.currentName),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        if (newer) {
            Text(
                stringResource(R.string.update_available, info!!.versionName),
                color = XBlue,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else if (status != null && !checking) {
            // Shown whenever an action has finished and no newer version is known, whatever that
            // action's outcome was.
            Text(
                upToDateLabel,
                color = XMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(44.dp)
                .background(
                    if (newer) XBlue else Color(0x1A3D8BFF),
                    RoundedCornerShape(10.dp),
                )
                .tvFocusBorder(10)
                .clickable(enabled = !checking) {
                    // Clicks are disabled while checking is true, so only one check or download
                    // runs at a time.
                    if (newer) {
                        checking = true
                        status = downloadingLabel
                        scope.launch {
                            try {
                                // Info is normally set when newer is true; if it is null by the
                                // time this runs, a fresh check runs and its result is stored.
                                val i = info ?: UpdateManager.check().also { info = it }
                                if (i != null) UpdateManager.downloadAndInstall(context, i)
                            } catch (t: Throwable) {
                                // A throwable with no message falls back to the downloading label.
                                Toast.makeText(context, t.message ?: downloadingLabel, Toast.LENGTH_LONG).show()
                            } finally {
                                // Runs on success, failure and cancellation, so the button is
                                // always re-enabled; status stays non-null.
                                checking = false
                            }
                        }
                    } else {
                        checking = true
                        status = checkingLabel
                        scope.launch {
                            try {
                                val i = UpdateManager.check()
                                // A null result clears any earlier info, which turns newer back to
                                // false.
                                info = i
                                if (i == null) Toast.makeText(context, upToDateLabel, Toast.LENGTH_SHORT).show()
                            } catch (t: Throwable) {
                                Toast.makeText(context, t.message ?: checkingLabel, Toast.LENGTH_LONG).show()
                            } finally {
                                checking = false
                            }
                        }
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    // Status is always set before checking becomes true; the empty fallback only
                    // satisfies the nullable type.
                    checking -> status ?: ""
                    newer -> stringResource(R.string.update_now)
                    else -> stringResource(R.string.check_updates)
                },
                color = if (newer) Color.White else XBlue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
