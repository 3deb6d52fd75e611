package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A movie. Every field has a default, so a JSON object missing any of these keys still decodes.
 */
@Serializable
data class VodStream(
    @SerialName("stream_id") @Serializable(with = TolerantInt::class) val streamId: Int = 0,
    @Serializable(with = HtmlText::class) val name: String = "",
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val added: String? = null,
    val rating: String? = null,
    @SerialName("rating_5based") @Serializable(with = TolerantDouble::class) val rating5: Double = 0.0,
    @SerialName("releasedate") val releaseDate: String? = null,
)
