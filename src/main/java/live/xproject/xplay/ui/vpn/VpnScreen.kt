/*
 * Shows a screen for editing or importing a WireGuard tunnel config and for bringing that tunnel
 * up or down through VpnManager. The config text is held in remembered Compose state, seeded from
 * shared preferences. It is written back only when a connect starts. The connection status comes
 * from VpnManager.state and drives every colour and label. Connecting runs onToggle, then
 * VpnService.prepare, then the system consent dialog if one is needed, then doConnect. Both the
 * shield circle and the bottom button call onToggle, so they act alike.
 */
package live.xproject.xplay.ui.vpn

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.VpnManager
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

@Composable
fun VpnScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one SharedPreferences handle instead of looking it up
    // again.
    val prefs = remember { context.getSharedPreferences("xplay_prefs", Context.MODE_PRIVATE) }
    // The Elvis operator turns the nullable getString result into a non-null String, so a missing
    // key gives an empty editor. The saved value is read only when this state is first created.
    var config by remember { mutableStateOf(prefs.getString("wg_config", "") ?: "") }
    // Collection is tied to the lifecycle, so flow updates are taken only while the screen is at
    // least started.
    val state by VpnManager.state.collectAsStateWithLifecycle()
    // Only Tunnel.State.UP counts as connected. Any other state shows the disconnected UI, and a
    // tap then attempts to connect.
    val connected = state == Tunnel.State.UP

    // Saves the config before connecting, so the text is kept even if connect fails. The apply
    // call writes asynchronously.
    fun doConnect() {
        prefs.edit().putString("wg_config", config).apply()
        // runCatching swallows connect errors, so a failure shows only as the state never reaching
        // UP. The IO dispatcher keeps tunnel setup off the main thread.
        scope.launch(Dispatchers.IO) { runCatching { VpnManager.connect(config) } }
    }

    // Launcher de consentimiento del sistema VpnService
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) doConnect()
    }

    // Disconnects when up. Otherwise it starts the connect path.
    fun onToggle() {
        if (connected) {
            scope.launch(Dispatchers.IO) { runCatching { VpnManager.disconnect() } }
        } else {
            // A blank or whitespace-only config is ignored silently, with no message to the user.
            if (config.isBlank()) return
            // prepare returns an Intent while the app still needs the user's VPN consent, and null
            // once consent is held. The consent launcher calls doConnect only on RESULT_OK, so a
            // cancelled dialog leaves the tunnel down.
            val intent = VpnService.prepare(context)
            if (intent != null) consent.launch(intent) else doConnect()
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            // Replaces the whole editor text with the file's contents but does not save it. Saving
            // happens on the next connect. Open or read failures are swallowed, and use closes the
            // reader.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { config = it.readText() }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(XBg),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(XSurface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In each call here, the tvFocusBorder argument equals the shape's corner radius: 20
            // for this 40 dp circle, 75 for the 150 dp circle, and 12 for the 12 dp rounded
            // buttons.
            Box(
                Modifier
                    .size(40.dp)
                    .background(XSurfaceElevated, CircleShape)
                    .tvFocusBorder(20)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.vpn_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Celda / botón principal
            Box(
                Modifier
                    .padding(top = 20.dp)
                    .size(150.dp)
                    .background(if (connected) Color(0x3319C37D) else XSurfaceElevated, CircleShape)
                    .tvFocusBorder(75)
                    .clickable { onToggle() },
                contentAlignment = Alignment.Center
            ) {
                // The tint shares its RGB with the circle's connected background. The background
                // uses alpha 0x33 (51 of 255, about 20 %), so the icon appears as a solid version
                // of that colour.
                Icon(
                    Icons.Rounded.Shield,
                    null,
                    modifier = Modifier.size(70.dp),
                    tint = if (connected) Color(0xFF19C37D) else XMuted
                )
            }
            Spacer(Modifier.height(16.dp))
            // The status label uses the same colour switch as the shield, so the two always match.
            Text(
                stringResource(if (connected) R.string.vpn_up else R.string.vpn_down),
                color = if (connected) Color(0xFF19C37D) else XMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.vpn_hint),
                color = XMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 10.dp)
            )

            Spacer(Modifier.height(20.dp))

            // Each keystroke updates config and recomposes the field. Nothing is persisted until
            // doConnect runs.
            OutlinedTextField(
                value = config, onValueChange = { config = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("[Interface]", color = XMuted) },
                minLines = 5,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = XSurface, unfocusedContainerColor = XSurface,
                    cursorColor = XBlue, focusedBorderColor = XBlue, unfocusedBorderColor = Color(0xFF283349)
                )
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both buttons splits the row's width equally after the 10 dp gap.
                Row(
                    Modifier
                        .weight(1f)
                        .height(50.dp)
                        .background(XSurfaceElevated, RoundedCornerShape(12.dp))
                        .tvFocusBorder(12)
                        .clickable { picker.launch("*/*") },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Rounded.FileUpload, null, tint = XBlue, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.vpn_import), color = Color.White, fontSize = 13.sp)
                }
                // This button duplicates the shield's toggle. Its background and text colour come
                // from the same connected flag.
                Box(
                    Modifier
                        .weight(1f)
                        .height(50.dp)
                        .background(if (connected) Color(0x33FF5A5A) else XBlue, RoundedCornerShape(12.dp))
                        .tvFocusBorder(12)
                        .clickable { onToggle() },
                    contentAlignment = Alignment.Center
                ) {
                    // The label reads disconnect while UP and connect in every other state.
                    Text(
                        stringResource(if (connected) R.string.vpn_disconnect else R.string.vpn_connect),
                        color = if (connected) Color(0xFFFF5A5A) else Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
