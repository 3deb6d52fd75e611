/*
 * Shows the VPN screen as a navigation destination whose single callback, back, pops the nav
 * controller's back stack.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.vpn.VpnScreen

@Composable
fun AnimatedContentScope.VpnDestination(entry: NavBackStackEntry, nav: NavHostController,) {
    VpnScreen(onBack = { nav.popBackStack() })
}
