/*
 * Loads the live channels once, off the main thread, when the view model is created, then combines
 * them with the query so the channel list is recomputed whenever either changes.
 */
package live.xproject.xplay.ui.multiview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream

/** The channel picker's list: the visible live channels, narrowed by the search query. */
class MultiviewViewModel : ViewModel() {
    /**
     * Stays null until the load in init finishes, and combine passes that null through unfiltered.
     */
    private val all = MutableStateFlow<List<LiveStream>?>(null)

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** Null while the channels load; a failed load gives an empty list. */
    val channels: StateFlow<List<LiveStream>?> = combine(all, _query) { list, q ->
        if (q.isBlank()) list else list?.filter { it.name.contains(q.trim(), ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            // The fetch and the filtering both run on IO, and only the assignment happens back in
            // viewModelScope.
            all.value = withContext(Dispatchers.IO) {
                val raw = runCatching { ServiceLocator.xtream.liveStreams(null) }.getOrElse { emptyList() }
                ContentFilter.visibleLiveChannels(raw)
            }
        }
    }

    /**
     * The query is stored untrimmed and trimmed only when matching, so a blank query such as "  "
     * shows every channel.
     */
    fun onQuery(q: String) { _query.value = q }
}
