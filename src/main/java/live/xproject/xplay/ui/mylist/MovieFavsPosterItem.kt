package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import live.xproject.xplay.data.prefs.FavItem

// Poster row of favourite movies; a click opens the movie by id.
internal class MovieFavsPosterItem(
    private val movieFavs: List<FavItem>,
    private val onOpenVod: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The clicked id goes unchanged to onOpenVod.
        PosterRow(movieFavs) { onOpenVod(it) }
    }
}
