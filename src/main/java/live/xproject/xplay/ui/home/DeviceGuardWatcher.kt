package live.xproject.xplay.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.ServiceLocator

/** Time between two looks at the signed-in account. */
private const val WATCH_MS = 60_000L

/**
 * Watches the signed-in account for as long as the app runs. When DeviceGuard no longer lets
 * this device keep it, the session is dropped and [onSignedOut] runs. When an account seen
 * usable expires, [onExpired] runs once. Nothing is looked at while no account is signed in.
 */
@Composable
fun DeviceGuardWatcher(onSignedOut: () -> Unit, onExpired: () -> Unit) {
    val ctx = LocalContext.current.applicationContext
    val signedOut by rememberUpdatedState(onSignedOut)
    val expired by rememberUpdatedState(onExpired)
    LaunchedEffect(Unit) {
        val repo = ServiceLocator.xtream
        // Only an account that was usable here can expire here; a session that was already
        // expired when it was restored is left to the screens that show it.
        var seenUsable = ""
        while (true) {
            val user = repo.currentUsername
            if (user.isNotBlank()) {
                val verdict = DeviceGuard.check(ctx, user, false)
                if (!verdict.allowed || verdict.signout) {
                    runCatching { repo.logout() }
                    seenUsable = ""
                    signedOut()
                } else when (AccountState.issue(repo)) {
                    null -> seenUsable = user
                    AccountIssue.EXPIRED -> if (seenUsable == user) { seenUsable = ""; expired() }
                    else -> Unit
                }
            }
            delay(WATCH_MS)
        }
    }
}
