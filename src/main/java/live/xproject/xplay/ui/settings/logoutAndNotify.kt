/*
 * Logs out by resetting sync, then logging out the repository, and only then notifying the caller.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.core.SyncManager
import live.xproject.xplay.data.repository.XtreamRepository

internal suspend fun logoutAndNotify(
    repository: XtreamRepository,
    onLoggedOut: () -> Unit,
) {
    SyncManager.reset()
    repository.logout()
    onLoggedOut()
}
