package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.Category

/**
 * Delegates directly to dx, with no caching or filtering here.
 */
suspend fun XtreamRepository.vodCategories(): List<Category> = dx.vodCategories()
