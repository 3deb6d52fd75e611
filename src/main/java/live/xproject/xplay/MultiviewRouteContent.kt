/*
 * Maps the multiview route onto MultiviewScreen; going back pops the navigation back stack, and
 * opening the player runs the openPlayer callback passed in by the caller.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.multiview.MultiviewScreen

@Composable
fun MultiviewRouteContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController, openPlayer: () -> Unit) {
    MultiviewScreen(onBack = { nav.popBackStack() }, onOpenPlayer = openPlayer)
}
