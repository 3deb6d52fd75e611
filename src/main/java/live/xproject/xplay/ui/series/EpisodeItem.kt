/*
 * Builds the lazy-list row for the episode at an index, marked watched when its library key is in
 * the watched set.
 */
package live.xproject.xplay.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Episode

/**
 * Reads watchedState.value while composing, and hands toggleWatched the flag as it was read then.
 */
private fun episodeItem(
    items: List<Episode>,
    watchedState: State<Set<String>>,
    seriesId: Int,
    startEpisode: (Episode) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val ep = items[index]
    val watchedKey = ServiceLocator.library.episodeKey(seriesId, ep.id)
    val watched = watchedKey in watchedState.value
    EpisodeRow(
        ep,
        watched,
        { ServiceLocator.library.toggleWatched(seriesId, ep.id, watched) },
        { startEpisode(ep) },
    )
}
