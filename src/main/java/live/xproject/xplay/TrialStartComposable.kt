/*
 * Shows the trial start screen, which leads to profiles once the trial starts or to login on
 * request.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.trial.TrialStartScreen

class TrialStartComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Starting pops trial_start inclusively, so back cannot reach it; login is pushed on top,
        // so back from login returns here.
        TrialStartScreen(
            onStarted = { nav.navigate("profiles") { popUpTo("trial_start") { inclusive = true } } },
            onLogin  = { nav.navigate("login") },
        )
    }
}
