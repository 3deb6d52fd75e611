package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One programme of a channel's EPG. Panels send the title base64-encoded and the timestamps as
 * strings; they are kept as sent.
 */
@Serializable
data class EpgListing(
    val title: String = "",
    val description: String = "",
    @SerialName("start_timestamp") val startTimestamp: String? = null,
    @SerialName("stop_timestamp") val stopTimestamp: String? = null,
    @SerialName("has_archive") @Serializable(with = TolerantInt::class) val hasArchive: Int = 0,
)
