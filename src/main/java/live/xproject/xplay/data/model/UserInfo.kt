package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The panel's user_info. Panels send the counts and dates as strings or numbers, or leave them
 * out; every field has a default. auth is 1 only for accepted credentials.
 */
@Serializable
data class UserInfo(
    val username: String? = null,
    val password: String? = null,
    @Serializable(with = TolerantInt::class) val auth: Int = 0,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("is_trial") val isTrial: String? = null,
    @SerialName("active_cons") val activeCons: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)
