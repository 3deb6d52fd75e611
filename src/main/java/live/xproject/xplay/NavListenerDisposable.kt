package live.xproject.xplay

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/** Retorno de [DisposableEffect] que remove o listener quando o composable sai. */
class NavListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the listener stops receiving destination
     * changes.
     */
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}
