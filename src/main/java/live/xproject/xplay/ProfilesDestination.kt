/*
 * Shows the profile picker and, once a profile is entered, navigates to home while dropping the
 * profiles entry.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.profiles.ProfilesScreen

internal class ProfilesDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Rebuilt only when a different nav instance arrives.
        val goHome = remember(nav) {
            fun() {
                nav.navigate(route = "home") {
                    // Removing "profiles" keeps back from home off the picker, and launchSingleTop
                    // avoids stacking a second home.
                    popUpTo("profiles") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        ProfilesScreen(onEnter = goHome)
    }
}
