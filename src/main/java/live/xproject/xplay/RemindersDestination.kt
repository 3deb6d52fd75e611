/*
 * Shows the reminders screen as a navigation destination; back is its only callback, and it simply
 * pops the back stack.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.reminders.RemindersScreen

@Composable
fun AnimatedContentScope.RemindersDestination(entry: NavBackStackEntry, nav: NavHostController,) {
    RemindersScreen(onBack = { nav.popBackStack() })
}
