package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * get_vod_info: the movie's info and its stream data.
 */
@Serializable
data class VodInfoResponse(
    val info: VodInfo? = null,
    @SerialName("movie_data") val movieData: MovieData? = null,
)
