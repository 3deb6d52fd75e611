/*
 * Suspends while restoring a saved session, then opens profiles or login and removes paywall from
 * the stack.
 */
package live.xproject.xplay

import androidx.navigation.NavHostController
import live.xproject.xplay.core.ServiceLocator

internal suspend fun restoreNavigation(nav: NavHostController) {
    val has = ServiceLocator.xtream.restore()
    nav.navigate(if (has) "profiles" else "login") {
        popUpTo("paywall") { inclusive = true }
    }
}
