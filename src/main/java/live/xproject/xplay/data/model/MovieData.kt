package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class MovieData(
    @SerialName("stream_id") @Serializable(with = TolerantInt::class) val streamId: Int = 0,
    @Serializable(with = HtmlText::class) val name: String = "",
    @SerialName("container_extension") val containerExtension: String? = null,
)
