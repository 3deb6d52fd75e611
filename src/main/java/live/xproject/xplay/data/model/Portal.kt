package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * A named panel address. Missing keys decode to empty strings.
 */
@Serializable
data class Portal(
    val name: String = "",
    val url: String = "",
)
