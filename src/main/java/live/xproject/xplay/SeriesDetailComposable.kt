/*
 * Shows the series detail screen for the id in the back-stack entry, with back popping the stack
 * and play pushing the player route.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.series.SeriesDetailScreen

class SeriesDetailComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // getInt already returns 0 for a missing key, and the elvis covers a null bundle, so
        // either way the screen gets 0.
        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
        SeriesDetailScreen(
            seriesId     = seriesId,
            onBack       = nav::popBackStack,
            onPlay       = { nav.navigate("player") },
        )
    }
}
