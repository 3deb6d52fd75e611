package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A live, VOD or series category. Missing keys decode to empty strings.
 */
@Serializable
data class Category(
    @SerialName("category_id") val categoryId: String = "",
    @SerialName("category_name") @Serializable(with = HtmlText::class) val categoryName: String = "",
)
