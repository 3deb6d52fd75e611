package live.xproject.xplay.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import live.xproject.xplay.data.model.SeriesStream

/**
 * A single series result row. Tapping passes the series id to
 * [onOpenSeries] instead of playing it inline.
 */
internal class SeriesResultItem(
    private val items: List<SeriesStream>,
    private val onOpenSeries: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        // Uses cover rather than streamIcon, and passes seriesId rather than a stream id.
        ResultRow(
            primary = s.name,
            imageUrl = s.cover,
            onTap = { onOpenSeries(s.seriesId) },
        )
    }
}
