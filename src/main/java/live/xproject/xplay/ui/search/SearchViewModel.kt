/*
 * Drives a search screen: each query is written to state and any pending search job is cancelled.
 * After a 300 ms pause, live channels are loaded once, and movie and series searches run on the IO
 * dispatcher. Results sit in private fields rather than the state flow, and the UI reads them
 * through channels(), movies() and series().
 */
package live.xproject.xplay.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.VodStream

/** Search across live channels (filtered locally), movies and series. */
class SearchViewModel : ViewModel() {

    private val repo = ServiceLocator.xtream

    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    /**
     * Fetched once and kept across queries, then filtered in memory by filterBy on each channels()
     * call.
     */
    private var allChannels: List<LiveStream> = emptyList()
    private var movieResults: List<VodStream> = emptyList()
    private var seriesResults: List<SeriesStream> = emptyList()
    private var liveLoaded = false
    /**
     * Pending search; each new query cancels it before anything else runs.
     */
    private var job: Job? = null

    fun onQuery(q: String) {
        _state.update { it.copy(query = q) }
        job?.cancel()
        // A blank query clears movie and series results but keeps allChannels; channels() still
        // returns empty because filterBy rejects a blank query.
        if (q.isBlank()) {
            movieResults = emptyList(); seriesResults = emptyList()
            _state.update { it.copy(loading = false) }; return
        }
        job = viewModelScope.launch {
            delay(300) // debounce keystrokes
            _state.update { it.copy(loading = true) }
            withContext(Dispatchers.IO) {
                if (!liveLoaded) {
                    // keep only the first channel per stream id; a failed fetch is tried again
                    // with the next query
                    val live = runCatching { repo.liveStreams(null) }
                    allChannels = ContentFilter.visibleLiveChannels(live.getOrDefault(emptyList()))
                        .distinctBy { it.streamId }
                    liveLoaded = live.isSuccess
                }
                // A failed search becomes an empty list, so loaded still turns true with nothing
                // found.
                movieResults = runCatching { repo.searchVod(q) }.getOrDefault(emptyList())
                seriesResults = runCatching { repo.searchSeries(q) }.getOrDefault(emptyList())
            }
            _state.update { it.copy(loading = false, loaded = true) }
        }
    }

    fun channels(): List<LiveStream> = filterBy(allChannels) { it.name }
    fun movies(): List<VodStream> = movieResults
    fun series(): List<SeriesStream> = seriesResults

    /**
     * Matches the trimmed query as a case-insensitive substring and keeps at most the first 30
     * hits in list order; for example, " news " matches "World NEWS".
     */
    private fun <T> filterBy(list: List<T>, name: (T) -> String): List<T> {
        val q = _state.value.query.trim()
        if (q.isBlank()) return emptyList()
        return list.filter { name(it).contains(q, ignoreCase = true) }.take(30)
    }
}
