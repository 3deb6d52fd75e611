/*
 * Holds VOD screen data plus a search query and sort key, from which the visible list is
 * recomputed on every read.
 */
package live.xproject.xplay.ui.vod

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.VodStream

data class VodState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val items: List<VodStream> = emptyList(),
    val recentlyAdded: List<VodStream> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val query: String = "",
    val sort: String = "default" // default, az, recent, rating
) {
    val filtered: List<VodStream>
        get() {
            // A blank query keeps all items; otherwise names match as case-insensitive substrings.
            val q = if (query.isBlank()) items else items.filter { it.name.contains(query, ignoreCase = true) }
            return when (sort) {
                "az" -> q.sortedBy { it.name.lowercase() }
                "recent" -> q.sortedByDescending { it.added?.toLongOrNull() ?: it.streamId.toLong() }
                "rating" -> q.sortedByDescending { it.rating5 }
                else -> q
            }
        }
}
