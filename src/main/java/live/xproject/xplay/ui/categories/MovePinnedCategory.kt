/*
 * Forwards a pinned-order move to CategoryPrefs, keyed by kind and categoryId.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/**
 * Delta is passed on unchanged.
 */
suspend fun movePinnedCategory(prefs: CategoryPrefs, kind: String, category: Category, delta: Int) =
    prefs.movePinned(kind, category.categoryId, delta)
