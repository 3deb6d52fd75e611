/*
 * Hosts the accounts screen in navigation: back pops the stack, login pushes the login route, and
 * logout calls ParentalLock.relock before returning home.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.ui.accounts.AccountsScreen

@Composable
fun AnimatedContentScope.AccountsDestination(
    entry: NavBackStackEntry,
    nav: NavHostController,
) {
    AccountsScreen(
        onBack = { nav.popBackStack() },
        onLoggedOut = {
            ParentalLock.relock()
            nav.navigate("home") {
                // Pops up to and including the existing home entry, so after logout Back cannot
                // reach the accounts screen again.
                popUpTo("home") { inclusive = true }
                launchSingleTop = true
            }
        },
        onNavigateToLogin = { nav.navigate("login") },
    )
}
