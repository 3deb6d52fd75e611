package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The panel's server_info: its clock and timezone. A missing or malformed timestamp decodes to 0.
 */
@Serializable
data class ServerInfo(
    val timezone: String? = null,
    @SerialName("timestamp_now") @Serializable(with = TolerantLong::class) val timestampNow: Long = 0L,
    @SerialName("time_now") val timeNow: String? = null,
)
