package live.xproject.xplay.ui.sports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import live.xproject.xplay.R
import live.xproject.xplay.core.ChannelMatch
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.SportsRepository

class SportsViewModel(app: Application) : AndroidViewModel(app) {
    private fun str(id: Int): String = getApplication<Application>().getString(id)
    private val repo: SportsRepository = ServiceLocator.sports

    private val _state = MutableStateFlow(SportsState())
    val state: StateFlow<SportsState> = _state.asStateFlow()

    private val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val today: String get() = iso.format(Date())
    // A blank selection falls back to today.
    private val selectedDay: String get() = _state.value.selectedDate.takeIf { it.isNotBlank() } ?: today

    // Kaŝmemoro de la videblaj vivaj kanaloj por la klubserĉado.
    private var allChannels: List<LiveStream>? = null

    init {
        // Naŭ datoj ekde hieraŭ, ISO-UTC.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Start one day back so yesterday is included: with today as day D, the nine entries run
        // from D-1 to D+7, and today sits at index 1.
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val strip = (0..8).map {
            val d = iso.format(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, 1)
            d
        }
        _state.update { it.copy(stripDates = strip, selectedDate = today) }
        load()
        viewModelScope.launch {
            while (isActive) {
                delay(60_000)
                val s = _state.value
                // Ĉiun minuton silente refreŝigu, se hodiaŭo estas elektita kaj nenio ŝarĝiĝas.
                if (s.selectedDate == today && !s.loading) load(silent = true)
            }
        }
    }

    fun load(silent: Boolean = false) {
        val date = selectedDay
        if (!silent) _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The second argument is true only for the current UTC date.
            val day = withContext(Dispatchers.IO) { repo.day(date, date == today) }
            // A late answer for a date the user has since left is dropped.
            if (date != selectedDay) return@launch
            if (day == null) {
                _state.update { it.copy(loading = false,
                    error = if (silent) it.error else str(R.string.error_sports)) }
                return@launch
            }
            _state.update {
                // Konservu la elekton nur se ĝi ankoraŭ ekzistas en la nova fenestro.
                val keepLeague = it.selectedLeague?.takeIf { lid -> day.leagues.any { l -> l.id == lid } }
                it.copy(
                    loading = false,
                    leagues = day.leagues,
                    selectedLeague = keepLeague,
                    events = day.events,
                    premium = day.premium,
                    error = if (day.ok) null else day.error.ifBlank { str(R.string.error_sports) },
                )
            }
        }
    }

    fun selectDate(date: String) {
        if (date == _state.value.selectedDate) return
        // League and expanded card are cleared because they belong to the previous day's data.
        _state.update { it.copy(selectedDate = date, selectedLeague = null, expandedId = null, loading = true) }
        load()
    }

    fun selectLeague(id: String?) {
        _state.update { it.copy(selectedLeague = id) }
    }

    /** Elvolvigas/maletendas matĉkarton kaj ŝargas kandidatajn kanalojn por ĝi. */
    fun toggleExpand(id: String) {
        val collapsing = _state.value.expandedId == id
        // Clear the old list so another card's channels don't show while this one loads.
        _state.update { it.copy(expandedId = if (collapsing) null else id,
            expandedChannels = emptyList(), expandedLoading = !collapsing) }
        if (collapsing) return
        val ev = _state.value.events.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            // Channels are fetched once and reused for every later card. A failed fetch gives an
            // empty list rather than an error, and is not kept, so the next card fetches again.
            var fetched = true
            val all = allChannels ?: withContext(Dispatchers.IO) {
                val raw = runCatching { ServiceLocator.xtream.liveStreams(null) }.getOrElse { fetched = false; emptyList() }
                ContentFilter.visibleLiveChannels(raw)
            }.also { if (fetched) allChannels = it }
            val matches = withContext(Dispatchers.Default) {
                ChannelMatch.forFixture(all, ev.channels.map { it.name }, ev.home, ev.away)
            }
            // Nur se la sama karto ankoraŭ estas elvolvigita.
            _state.update {
                // A late result is dropped if the user has since collapsed this card or opened
                // another, so one card's channels never appear under a different fixture.
                if (it.expandedId == id) it.copy(expandedChannels = matches, expandedLoading = false) else it
            }
        }
    }
}
