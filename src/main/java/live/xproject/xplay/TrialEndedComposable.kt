/*
 * Shows the trial-ended screen and moves on to profiles once activation succeeds.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.trial.TrialEndedScreen

class TrialEndedComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Popping up to trial_ended inclusively removes it from the back stack, so back from
        // profiles does not bring the expired-trial screen back.
        TrialEndedScreen(
            onActivated = {
                nav.navigate("profiles") { popUpTo("trial_ended") { inclusive = true } }
            },
        )
    }
}
