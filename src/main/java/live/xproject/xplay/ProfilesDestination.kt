package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Screen for the profiles route. Its only callback leaves for home, removing profiles from the
 * back stack.
 */
internal class ProfilesDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val composer = currentComposer
        val changed = 0
        if (isTraceInProgress()) {
            traceEventStart(-18956529, changed, -1, "live.xproject.xplay.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:361)")
        }
        composer.startReplaceGroup(-1425060347)
        val tmp0_cond = composer.changedInstance(nav)
        val tmp1_key = nav
        val tmp2 = composer.rememberedValue()
        var tmp3_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        // Builds the lambda on first composition or when a different nav instance arrives.
        // Otherwise it reuses the stored one, so ProfilesScreen keeps a stable callback.
        if (tmp0_cond || tmp2 === Composer.Companion.Empty) {
            val value = fun() {
                tmp1_key.navigate(route = "home") {
                    // Inclusive pop removes profiles itself, so Back from home skips it.
                    // launchSingleTop then reuses the home entry left on top instead of stacking a
                    // second one.
                    popUpTo("profiles") { inclusive = true }
                    launchSingleTop = true
                }
            }
            composer.updateRememberedValue(value)
            tmp3_rememberResult = value
        } else {
            tmp3_rememberResult = tmp2 as kotlin.Function0<kotlin.Unit>
        }
        val tmp4_onMasterCreated = tmp3_rememberResult
        composer.endReplaceGroup()
        live.xproject.xplay.ui.profiles.ProfilesScreen(onEnter = tmp4_onMasterCreated)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
