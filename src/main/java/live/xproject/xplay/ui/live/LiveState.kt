/*
 * Immutable snapshot of the live-channel screen: categories and selection, channels, loading and
 * error, search query, catchup flag and now-playing EPG entries keyed by integer.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream

data class LiveState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val channels: List<LiveStream> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val query: String = "",
    val isCatchup: Boolean = false,
    val epgNow: Map<Int, NowOn> = emptyMap(),
    val channelsFromRecent: Boolean = false,
) {
    /** Channels matching the active [query]; all channels when the query is blank. */
    val filteredChannels: List<LiveStream> get() = if (query.isBlank())
        /**
         * Recomputed on every read, not cached. A query of only spaces counts as blank, so it
         * returns every channel.
         */
        channels
    else
        channels.filter { it.name.contains(query, ignoreCase = true) }
}
