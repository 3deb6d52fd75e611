package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.Category

/**
 * Returns what dx.seriesCategories gives, with no caching or filtering here.
 */
internal suspend fun XtreamRepository.seriesCategories(): List<Category> =
    dx.seriesCategories()
