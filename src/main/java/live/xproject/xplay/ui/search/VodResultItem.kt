package live.xproject.xplay.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import live.xproject.xplay.data.model.VodStream

/**
 * A single VOD-movie result row. Tapping passes the movie's stream id to
 * [onOpenVod] instead of playing it inline.
 */
internal class VodResultItem(
    private val items: List<VodStream>,
    private val onOpenVod: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        // No live or lock flags are passed, so VOD rows use ResultRow's defaults.
        ResultRow(
            primary = s.name,
            imageUrl = s.streamIcon,
            onTap = { onOpenVod(s.streamId) },
        )
    }
}
