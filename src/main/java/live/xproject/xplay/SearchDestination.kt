/*
 * Hosts the search screen and sends movie and series picks to detail routes built from their id.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.search.SearchScreen

@Composable
fun AnimatedContentScope.SearchDestination(
    entry: NavBackStackEntry,
    nav: NavHostController,
    openPlayer: () -> Unit,
) {
    SearchScreen(
        onBack = { nav.popBackStack() },
        onPlay = openPlayer,
        onMovie = { id -> nav.navigate(Routes.vodDetail(id)) },
        onSeries = { id -> nav.navigate(Routes.seriesDetail(id)) },
    )
}
