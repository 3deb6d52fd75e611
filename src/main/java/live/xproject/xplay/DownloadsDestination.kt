/*
 * Hosts the downloads screen: its back callback pops the stack, and its play callback pushes the
 * player route.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.downloads.DownloadsScreen

@Composable
fun AnimatedContentScope.DownloadsDestination(entry: NavBackStackEntry, nav: NavHostController,) {
    DownloadsScreen(
        onBack = { nav.popBackStack() },
        onPlay = { nav.navigate("player") },
    )
}
