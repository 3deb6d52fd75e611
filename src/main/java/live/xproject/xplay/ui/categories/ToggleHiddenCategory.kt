/*
 * Forwards a hide toggle to CategoryPrefs.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/**
 * Only categoryId identifies the category; other Category fields are ignored.
 */
suspend fun toggleHiddenCategory(prefs: CategoryPrefs, kind: String, category: Category) =
    prefs.toggleHidden(kind, category.categoryId)
