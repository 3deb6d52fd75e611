package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the JSON still decode.
 */
@Serializable
data class SeriesInfo(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
)
