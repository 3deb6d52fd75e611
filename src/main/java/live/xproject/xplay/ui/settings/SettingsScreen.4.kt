package live.xproject.xplay.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.BuildConfig
import live.xproject.xplay.core.UpdateManager
import live.xproject.xplay.core.UpdateManager.Config
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XWhite

private object SettingsTab { const val GENERAL = 0; const val EPG = 1; const val CACHE = 5 }

private val BACK_ITEM = MenuItem("__back__", "Kembali", "")

@Composable
private fun UpdateCard(
    config: Config,
    checking: androidx.compose.runtime.MutableState<Boolean>,
    updateInfo: androidx.compose.runtime.MutableState<UpdateManager.Info?>,
    showForceDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(XSurface, RoundedCornerShape(12.dp))
            .padding(16.dp)
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Settings, contentDescription = null, tint = XBlue, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text("Pembaruan Aplikasi", color = XWhite, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }

        Text("Versi saat ini: v${BuildConfig.VERSION_NAME}", color = XMuted, fontSize = 13.sp)

        // Status terakhir cek (non-null setelah pernah cek berhasil)
        updateInfo.value?.let { info ->
            val (label, color) = if (info.updateAvailable)
                "Update tersedia v${info.versionName}" to XBlue
            else
                "Aplikasi sudah versi terbaru" to XMuted
            Text(label, color = color, fontSize = 13.sp)
        }

        // Tombol cek pembaruan
        val btnFocus = remember { FocusRequester() }
        var btnFocused by remember { mutableStateOf(false) }
        Button(
            onClick = {
                scope.launch {
                    // The coroutine re-checks the flag because the button is only disabled after
                    // recomposition, so two quick clicks could otherwise both start a check.
                    if (checking.value) return@launch
                    checking.value = true
                    val info = UpdateManager.check(BuildConfig.VERSION_NAME, config.updateUrl)
                    // The flag is cleared before the null check so the button re-enables and the
                    // spinner stops even when the check fails.
                    checking.value = false
                    // A null result means the check failed. The previous status line is kept,
                    // because updateInfo is only overwritten on success.
                    if (info == null) {
                        Toast.makeText(context, "Gagal memeriksa pembaruan", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    updateInfo.value = info
                    when {
                        // A mandatory update is not downloaded here. The force dialog is raised
                        // instead, and its owner decides what happens next.
                        info.updateAvailable && info.mandatory ->
                            showForceDialog.value = true
                        info.updateAvailable -> {
                            Toast.makeText(
                                context,
                                "Mengunduh v${info.versionName}…",
                                Toast.LENGTH_SHORT
                            ).show()
                            // An optional update starts downloading straight from this click, with
                            // no extra confirmation.
                            UpdateManager.downloadAndInstall(context, info)
                        }
                        else ->
                            Toast.makeText(context, "Sudah versi terbaru", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = !checking.value,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(btnFocus)
                .onFocusChanged { btnFocused = it.isFocused }
                .focusable(),
            colors = ButtonDefaults.buttonColors(containerColor = XBlue),
            shape = RoundedCornerShape(8.dp)
        ) {
            // This content swaps with the checking flag, so the same button shows progress while a
            // check is running.
            if (checking.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = XWhite,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text("Memeriksa…", color = XWhite, fontSize = 13.sp)
            } else {
                Text("Cek Pembaruan", color = XWhite, fontSize = 13.sp)
            }
        }
        // Keyed on Unit, so focus is requested only once when the card first enters composition.
        // runCatching keeps a failed focus request from crashing the screen.
        androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { btnFocus.requestFocus() } }
    }
}

// ── Toggle row untuk General Settings ─────────────────────────────────────────

@Composable
private fun PrefToggle(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val rowModifier = tvFocusBorder(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(XSurface, RoundedCornerShape(12.dp)),
        radius = 12
    )
    // The click toggles by inverting the current value, so the caller's state stays the single
    // source of truth.
    Row(
        modifier = rowModifier
            .clickable { onToggle(!checked) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = XBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = XMuted, fontSize = 13.sp)
        // The weighted spacer pushes the switch to the far end of the row whatever the label
        // length.
        Spacer(Modifier.weight(1f))
        // The row handles focus and clicks; the switch itself is kept out of D-pad focus
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = XBlue
            ),
            modifier = Modifier.focusProperties { canFocus = false }
        )
    }
}
