package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.ui.intro.IntroScreen

/**
 * IntroDestination – the intro shown before the profile picker.
 *
 * When the intro finishes we run the license gate first, then the session
 * restore. Restore prefers the client's own persisted session; if that is gone,
 * the device-guard token is used to silently log the customer in again. A
 * signed-in customer goes to the Profiles screen, otherwise to the login screen.
 */
class IntroDestination(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        IntroScreen(onFinished = {
            scope.launch {
                // License gate first, before any session restore. Only a definite
                // "not allowed" status routes to the paywall; a failed check goes on.
                val status = runCatching { ServiceLocator.license.check() }.getOrNull()
                if (status != null && !status.allowed) {
                    nav.navigate("paywall") { popUpTo("intro") { inclusive = true } }
                    return@launch
                }

                // Try the persisted session first; if that fails, fall back to the
                // device-guard restore. A pending logout must be settled before a
                // silent re-login is allowed.
                var authenticated = ServiceLocator.xtream.restore()
                val appContext = activity.applicationContext
                val mayRelogin =
                    if (!authenticated && DeviceGuard.logoutOwed(appContext)) {
                        DeviceGuard.settleLogout(appContext)
                    } else {
                        true
                    }
                if (!authenticated && mayRelogin) {
                    DeviceGuard.restore(appContext)?.let { grant ->
                        // A blank portal falls back to the first configured
                        // portal, then to the primary portal from config.
                        val restoredPortal = grant.portal.ifBlank {
                            val cfg = runCatching { ServiceLocator.config.load() }.getOrNull()
                            cfg?.portals?.firstOrNull()?.url ?: cfg?.primaryPortal ?: ""
                        }
                        if (restoredPortal.isNotBlank()) {
                            val ok = runCatching {
                                ServiceLocator.xtream.login(restoredPortal, grant.u, grant.p).isSuccess
                            }.getOrDefault(false)
                            if (ok) {
                                authenticated = true
                                // Keep the saved accounts in line with the
                                // restored account.
                                runCatching {
                                    ServiceLocator.accounts.upsert(
                                        SavedAccount(restoredPortal, grant.u, grant.p),
                                    )
                                }
                            }
                        }
                    }
                }
                nav.navigate(if (authenticated) "profiles" else "login") {
                    popUpTo("intro") { inclusive = true }
                }
            }
        })
    }
}
