package live.xproject.xplay.ui.sports

import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent
import live.xproject.xplay.data.model.SportsLeague

/**
 * One day of fixtures: [stripDates] and [selectedDate] are ISO (UTC) days, a blank selection
 * meaning today. [expandedChannels] are the panel's channels found for the card [expandedId].
 */
data class SportsState(
    val stripDates: List<String> = emptyList(),
    val selectedDate: String = "",
    val leagues: List<SportsLeague> = emptyList(),
    val selectedLeague: String? = null,
    val events: List<SportsEvent> = emptyList(),
    val premium: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
    val expandedId: String? = null,
    val expandedChannels: List<LiveStream> = emptyList(),
    val expandedLoading: Boolean = false,
) {
    /** The day's events in the selected league; all of them when none is selected. */
    val visibleEvents: List<SportsEvent> get() =
        if (selectedLeague == null) events else events.filter { it.leagueId == selectedLeague }
}
