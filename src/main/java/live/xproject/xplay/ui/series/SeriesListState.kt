package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.SeriesStream

data class SeriesListState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val items: List<SeriesStream> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val sort: String = "default" // default, az, rating
) {
    /**
     * Recomputed on every read; unknown sort values keep the list order.
     */
    val sorted: List<SeriesStream>
        get() = when (sort) {
            "az" -> items.sortedBy { it.name.lowercase() }
            "rating" -> items.sortedByDescending { it.rating5 }
            else -> items
        }
}
