/*
 * Shows the login screen and sends each of its two outcomes to a route.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.login.LoginScreen

class LoginComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A login pushes profiles and pops login inclusively, so back from profiles cannot reach
        // login; opening apps pushes on top and leaves login below it.
        LoginScreen(
            onLoggedIn = { nav.navigate("profiles") { popUpTo("login") { inclusive = true } } },
            onOpenApps = { nav.navigate("apps") },
        )
    }
}
