/*
 * Shows the all-apps screen as a navigation destination whose only action, back, pops the shared
 * nav controller's back stack.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.apps.AllAppsScreen

@Composable
fun AnimatedContentScope.AllAppsDestination(entry: NavBackStackEntry, nav: NavHostController,) {
    AllAppsScreen(onBack = { nav.popBackStack() })
}
