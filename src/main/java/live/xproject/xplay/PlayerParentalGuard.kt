package live.xproject.xplay

import androidx.navigation.NavHostController
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.ui.player.Playback

/** While parental locks are armed, re-checks the item playing on the player screen: if it needs
 *  a PIN (or the check itself fails), the player is left and reopened from the PIN prompt.
 *  Items without a positive streamId are skipped. */
internal suspend fun playerParentalGuard(locksOpen: Boolean, nav: NavHostController) {
    // Locks already open: there is nothing to re-check.
    if (locksOpen) return
    val route = nav.currentDestination?.route ?: return
    if (route != "player") return
    val item = Playback.current ?: return
    if (item.streamId <= 0) return
    // Still on the player with the same item after the suspending check
    fun stable() = nav.currentDestination?.route == route &&
        Playback.current == item
    // A failed check counts as needing the PIN
    val needsPin = runCatching {
        ParentalLock.needsPin(item.streamId, item.categoryId)
    }.getOrDefault(true)
    // Read after the suspending check, so an unlock granted meanwhile still lets playback
    // continue.
    if (ParentalLock.isUnlocked()) return
    if (stable()) {
        if (needsPin) {
            // The player entry itself is removed, so the PIN callback's navigate opens a fresh
            // player instead of stacking a second one.
            nav.popBackStack(route, true)
            ParentalLock.ask { nav.navigate(route) }
        }
    }
}
