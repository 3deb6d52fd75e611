/*
 * Holds one series entry decoded from JSON, with snake_case keys mapped to properties and the id,
 * name and five-point rating passed through custom serializers.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to zero, empty or null.
 */
@Serializable
data class SeriesStream(
    @SerialName("series_id") @Serializable(with = TolerantInt::class) val seriesId: Int = 0,
    @Serializable(with = HtmlText::class) val name: String = "",
    val cover: String? = null,
    @SerialName("rating_5based") @Serializable(with = TolerantDouble::class) val rating5: Double = 0.0,
    @SerialName("category_id") val categoryId: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null,
)
