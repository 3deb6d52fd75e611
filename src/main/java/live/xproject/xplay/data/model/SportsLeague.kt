/*
 * Serializable league record; a field missing from the input decodes as an empty string.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SportsLeague(
    val id: String = "",
    val name: String = "",
    val sport: String = "",
    val badge: String = "",
)
