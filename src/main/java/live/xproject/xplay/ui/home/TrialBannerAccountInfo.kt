/*
 * Fetches account info through the xtream client; the result may be null.
 */
package live.xproject.xplay.ui.home

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.UserInfo

internal suspend fun fetchAccountInfo(): UserInfo? =
    ServiceLocator.xtream.accountInfo()
