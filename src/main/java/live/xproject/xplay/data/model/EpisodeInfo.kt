/*
 * Serializable model of an episode's optional details, where every field defaults to null when
 * absent; the image field is read from the movie_image key.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpisodeInfo(
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    val rating: String? = null,
)
