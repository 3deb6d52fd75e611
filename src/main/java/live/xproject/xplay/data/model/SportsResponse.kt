/*
 * Serializable response that wraps lists of leagues and events with a status flag and error text;
 * any field missing from the input takes its default, so ok is false unless sent.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SportsResponse(
    val ok: Boolean = false,
    val error: String = "",
    val date: String = "",
    // Decoded leniently through TolerantLong
    @Serializable(with = TolerantLong::class)
    val updated: Long = 0,
    val premium: Boolean = false,
    val leagues: List<SportsLeague> = emptyList(),
    val events: List<SportsEvent> = emptyList(),
)
