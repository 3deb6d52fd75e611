package live.xproject.xplay

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Pops back to home once for each new home press; already handled presses are skipped. */
internal suspend fun homePressNavigation(
    navHandled: MutableLongState,
    nav: NavHostController,
    homePress: State<Long>,
) {
    // Strictly greater, so a press already handled is never replayed. "home" itself stays on the
    // stack.
    if (homePress.value > navHandled.longValue) {
        navHandled.longValue = homePress.value
        nav.popBackStack("home", false)
    }
}
