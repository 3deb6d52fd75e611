/*
 * Lists the saved accounts and lets the user switch to one, delete one, or go to the login screen
 * to add one. A switch runs in the composable's coroutine scope: xtream.login first, then
 * DeviceGuard.check if the login succeeded. Only an allowed verdict without signout calls
 * onLoggedOut. Any other outcome logs the new session out and shows an error line above the list.
 * busy turns off every row's click while a switch runs. Removal writes straight to the accounts
 * store, and the list redraws from that store's flow.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The accounts saved on this device (AccountsStore). Tapping one signs in with it and leaves
 * through [onLoggedOut]; the bin removes one; + adds one through the login screen.
 */
@Composable
fun AccountsScreen(onBack: () -> Unit, onLoggedOut: () -> Unit, onNavigateToLogin: () -> Unit) {
    val store = ServiceLocator.accounts
    val xtream = ServiceLocator.xtream
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list starts empty until the store's flow emits. Collection pauses while the lifecycle is
    // below STARTED.
    val accounts by store.accounts.collectAsStateWithLifecycle(initialValue = emptyList())
    // busy and error survive recomposition but not leaving the screen, because they use remember
    // rather than rememberSaveable.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Signs in with the saved details, as the login screen does: the device guard keeps the new
    // session as its grant, or drops it again with its reason.
    fun switchTo(a: SavedAccount) {
        // Clearing error at the start removes a message left from an earlier attempt as soon as a
        // new one begins.
        busy = true; error = null
        scope.launch {
            // Only success or failure is kept here; any failure reason is replaced by login_failed
            // below.
            val ok = xtream.login(a.portal, a.username, a.password).isSuccess
            // The guard is asked only after a successful login. A failed login leaves verdict
            // null, which reaches the else branch without calling logout.
            val verdict = if (ok) DeviceGuard.check(context.applicationContext, a.username, true) else null
            busy = false
            // With allowed = true and signout = false the screen leaves through onLoggedOut.
            // allowed = false, or signout = true, goes to the else branch.
            if (verdict != null && verdict.allowed && !verdict.signout) onLoggedOut()
            else {
                // runCatching stops a throwing logout from skipping the error assignment below.
                if (verdict != null) runCatching { xtream.logout() }
                // A null reason, or one of only spaces, falls back to the generic login_failed
                // text.
                error = verdict?.reason?.ifBlank { null } ?: context.getString(R.string.login_failed)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = AccountsScreenIcons.backIcon)
            Text("Accounts", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onNavigateToLogin, content = AccountsScreenIcons.addIcon)
        }
        // The error line stays until the next switch attempt clears it.
        error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by account key keeps each row's state with its own account when another
            // account is removed.
            items(accounts, key = { it.key }) { a ->
                // The account of the current session is drawn in the accent colour.
                val current = a.username == xtream.currentUsername && a.portal == xtream.homePortalUrl
                // A tap anywhere on the row switches accounts, except on the bin button, which
                // handles its own click.
                Row(
                    Modifier.fillMaxWidth()
                        .background(XSurface, RoundedCornerShape(12.dp))
                        .tvFocusBorder(12)
                        .clickable(enabled = !busy) { switchTo(a) }
                        .padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        Text(a.label, color = if (current) XBlueBright else Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(a.portal, color = XMuted, fontSize = 12.sp)
                    }
                    // Removal is allowed even while busy. When the store's flow emits without this
                    // key, the row disappears.
                    IconButton(onClick = { scope.launch { store.remove(a.key) } }, content = AccountsScreenIcons.removeIcon)
                }
            }
        }
    }
}
