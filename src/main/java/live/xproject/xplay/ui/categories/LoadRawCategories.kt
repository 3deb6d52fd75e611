package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.repository.XtreamRepository

/** Fetches the raw category list for a section. Any failure yields an empty list
 *  rather than propagating. */
suspend fun loadRawCategories(kind: String, repository: XtreamRepository): List<Category> = runCatching {
    // Any kind other than "vod" or "series", including unknown strings, falls back to Live
    // categories.
    when (kind) {
        "vod" -> repository.vodCategories()
        "series" -> repository.seriesCategories()
        else -> repository.liveCategories()
    }
}.getOrDefault(emptyList())
