/*
 * Lays out the live favourites in a horizontal LazyRow, with 12 dp padding at both ends and 12 dp
 * between cards, each drawn by LiveFavItemContent.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository

// Horizontal row of live favourites.
internal class LiveFavsRowItem(
    private val liveFavs: List<FavItem>,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The element is ignored because the content object gets the whole list and the index
            // and looks the item up itself, so i must stay within liveFavs.
            itemsIndexed(liveFavs) { i, _ ->
                LiveFavItemContent(liveFavs, repo, onOpenPlayer, lockedCats, lockedChs)(this, i)
            }
        }
    }
}
