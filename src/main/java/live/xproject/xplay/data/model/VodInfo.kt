package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the JSON still decode.
 */
@Serializable
data class VodInfo(
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("backdrop_path") val backdrop: List<String>? = null,
    val genre: String? = null,
    val releasedate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
    val plot: String? = null,
    val cast: String? = null,
)
