package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * get_short_epg and get_simple_data_table: the listings, empty when the key is missing.
 */
@Serializable
data class EpgResponse(
    @SerialName("epg_listings") val listings: List<EpgListing> = emptyList(),
)
