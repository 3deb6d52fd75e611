/*
 * Hosts the sports screen: back pops the stack, and play goes straight to the caller-supplied
 * openPlayer, so no player route appears here.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.sports.SportsScreen

@Composable
fun AnimatedContentScope.SportsDestination(
    entry: NavBackStackEntry,
    nav: NavHostController,
    openPlayer: () -> Unit,
) {
    SportsScreen(onBack = { nav.popBackStack() }, onPlay = openPlayer)
}
