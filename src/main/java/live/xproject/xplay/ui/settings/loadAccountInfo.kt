/*
 * Fetches account info from the repository and returns its result unchanged.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.repository.XtreamRepository

internal suspend fun loadAccountInfo(xtreamRepository: XtreamRepository) =
    xtreamRepository.accountInfo()
