package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.ui.paywall.PaywallScreen

class PaywallComposable(
    private val scope: CoroutineScope,
    private val nav:   NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // An unlock goes on as the intro would have: profiles or login, the paywall popped. It runs
        // in a coroutine on the given scope, so it is skipped if that scope is cancelled.
        PaywallScreen(
            onUnlocked = {
                scope.launch {
                    restoreNavigation(nav)
                }
            }
        )
    }
}
