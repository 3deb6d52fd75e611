package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import live.xproject.xplay.ui.guide.EpgGuideScreen

/**
 * EpgGuideDestination – the programme guide. Its only event is the handoff to
 * the player via [openPlayer].
 */
class EpgGuideDestination(
    private val openPlayer: () -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        EpgGuideScreen(onOpenPlayer = openPlayer)
    }
}
