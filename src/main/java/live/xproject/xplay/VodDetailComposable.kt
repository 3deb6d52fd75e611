/*
 * Shows the VOD detail screen for the id in the back-stack entry, with back popping the stack and
 * play pushing the player route.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.vod.VodDetailScreen

class VodDetailComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null arguments bundle or a missing key gives id 0, which is passed to the screen
        // unchanged.
        val vodId = backStackEntry.arguments?.getInt("vodId") ?: 0
        VodDetailScreen(
            vodId  = vodId,
            onBack = nav::popBackStack,
            onPlay = { nav.navigate("player") },
        )
    }
}
