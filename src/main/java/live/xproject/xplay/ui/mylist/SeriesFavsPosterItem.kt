package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import live.xproject.xplay.data.prefs.FavItem

// Poster row of favourite series; a click opens the series by id.
internal class SeriesFavsPosterItem(
    private val seriesFavs: List<FavItem>,
    private val onOpenSeries: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The clicked id goes unchanged to onOpenSeries.
        PosterRow(seriesFavs) { onOpenSeries(it) }
    }
}
