package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.recordings.RecordingsScreen

/**
 * RecordingsDestination – the recordings list. Back pops the stack; playing a
 * recording navigates to the player.
 */
class RecordingsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        RecordingsScreen(
            onBack = { nav.popBackStack() },
            onPlay = { nav.navigate("player") },
        )
    }
}
