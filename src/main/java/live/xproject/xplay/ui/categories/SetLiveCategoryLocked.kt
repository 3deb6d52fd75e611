/*
 * Forwards a Live category lock change to ServiceLocator.locks, not to CategoryPrefs.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.core.ServiceLocator

suspend fun setLiveCategoryLocked(id: String, lock: Boolean) =
    ServiceLocator.locks.setLiveCategoryLocked(id, lock)
