package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/** One saved library item. */
@Serializable
data class FavItem(
    val type: String,
    val id: Int,
    val title: String,
    val poster: String? = null,
    val ext: String? = null,
    val archive: Boolean = false,
)
