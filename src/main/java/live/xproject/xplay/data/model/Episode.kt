package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One episode of a series. Every field has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class Episode(
    val id: String = "",
    @SerialName("episode_num") @Serializable(with = TolerantInt::class) val episodeNum: Int = 0,
    @Serializable(with = HtmlText::class) val title: String = "",
    @SerialName("container_extension") val containerExtension: String? = null,
    @Serializable(with = TolerantInt::class) val season: Int = 0,
    val info: EpisodeInfo? = null,
)
