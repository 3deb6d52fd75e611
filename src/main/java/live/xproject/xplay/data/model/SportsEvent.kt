/*
 * Serializable model of a sports event read from JSON with snake_case keys: teams, badges, scores,
 * start time, live state and the channels showing it.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes; start is decoded by
 * TolerantLong instead of the default Long serializer.
 */
@Serializable
data class SportsEvent(
    val id: String = "",
    val title: String = "",
    val sport: String = "",
    @SerialName("league_id") val leagueId: String = "",
    val league: String = "",
    @SerialName("league_badge") val leagueBadge: String = "",
    val home: String = "",
    val away: String = "",
    @SerialName("home_badge") val homeBadge: String = "",
    @SerialName("away_badge") val awayBadge: String = "",
    @SerialName("home_score") val homeScore: String = "",
    @SerialName("away_score") val awayScore: String = "",
    @Serializable(with = TolerantLong::class) val start: Long = 0L,
    val status: String = "",
    val live: Boolean = false,
    val progress: String = "",
    val round: String = "",
    val venue: String = "",
    val channels: List<SportsChannel> = emptyList(),
) {
    /**
     * True if either score is non-blank; for example, homeScore "1" with awayScore "" gives true,
     * while " " and "" give false.
     */
    val hasScore get() = homeScore.isNotBlank() || awayScore.isNotBlank()
}

/** A channel listed for an event; a missing name decodes to an empty string. */
@Serializable
data class SportsChannel(
    val name: String = "",
)
