/*
 * Delegates a reset of one section kind's category preferences to CategoryPrefs.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.prefs.CategoryPrefs

suspend fun resetCategoryPrefs(prefs: CategoryPrefs, kind: String) = prefs.reset(kind)
