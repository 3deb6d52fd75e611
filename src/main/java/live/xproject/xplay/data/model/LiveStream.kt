package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A live channel. Every field has a default, so a JSON object missing any of these keys still
 * decodes; numeric ids may come as numbers or strings.
 */
@Serializable
data class LiveStream(
    @Serializable(with = TolerantInt::class) val num: Int = 0,
    @Serializable(with = HtmlText::class) val name: String = "",
    @SerialName("stream_id") @Serializable(with = TolerantInt::class) val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    val added: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("tv_archive") @Serializable(with = TolerantInt::class) val tvArchive: Int = 0,
    @SerialName("tv_archive_duration") @Serializable(with = TolerantInt::class) val tvArchiveDuration: Int = 0,
)
