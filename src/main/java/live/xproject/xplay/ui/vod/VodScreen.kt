/*
 * Renders the video-on-demand browsing screen from the view model's state, showing a loading or
 * error placeholder until the catalogue is ready. Once loaded, one adaptive grid holds a
 * full-width header followed by a poster for each filtered item. The header has category chips,
 * continue watching, a sort selector and a recently-added strip. Poster taps pass the stream id to
 * onOpenDetail, while chip and sort taps call the view model, and the screen redraws from whatever
 * state it then holds.
 */
package live.xproject.xplay.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import live.xproject.xplay.ui.components.CategoryChips
import live.xproject.xplay.ui.components.ContinueWatchingRow
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterCard
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/**
 * Callers may omit onOpenPlayer, which then does nothing, and model, which viewModel() takes from
 * the current ViewModelStoreOwner, so the same instance survives recomposition.
 */
@Composable
fun VodScreen(
    onOpenDetail: (Int) -> Unit,
    onOpenPlayer: () -> Unit = {},
    model: VodViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and the delegated read makes any new
    // state value recompose this function.
    val state by model.state.collectAsStateWithLifecycle()
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Branch order matters: while loading is true the spinner wins even if an error is also
        // set.
        when {
            state.loading -> LoadingState()
            // The non-null assertion restates the branch condition, because a property read
            // through the delegated state cannot be smart cast; retry simply calls load() again.
            state.error != null -> ErrorState(state.error!!, onRetry = { model.load() })
            // Single scrollable grid: the header (chips, sort, rows)
            // is a full-width item that scrolls with the posters.
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The header spans maxLineSpan, so it fills the whole row however many columns
                // Adaptive(112.dp) picks. For example, 336dp of width with 10dp spacing gives
                // (336+10)/(112+10) = 2.8, so two columns.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        CategoryChips(state.categories, state.selectedCategory, model::selectCategory)
                        // Continue watching is hidden whenever the query holds anything other than
                        // whitespace.
                        if (state.query.isBlank()) ContinueWatchingRow(onOpenPlayer)
                        // Sort selector
                        Row(
                            Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each key is sent to setSort and compared with state.sort for
                            // highlighting, while the label is only displayed. A sort value
                            // outside these four keys leaves no chip highlighted.
                            listOf("default" to "Default", "az" to "A-Z",
                                "rating" to "Top rated", "recent" to "Newest")
                                .forEach { (key, label) ->
                                    val selected = state.sort == key
                                    // Clipping before background rounds the fill, and clickable
                                    // sits before padding so the whole padded chip is the tap
                                    // target.
                                    Text(
                                        label,
                                        Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(if (selected) XBlue else Color(0x22FFFFFF))
                                            .tvFocusBorder(8)
                                            .clickable { model.setSort(key) }
                                            .padding(horizontal = 12.dp, vertical = 6.dp),
                                        color = if (selected) Color.White else XMuted,
                                        fontSize = 12.sp,
                                        fontWeight = if (selected) FontWeight.Bold
                                            else FontWeight.Normal
                                    )
                                }
                        }
                        // Recently added row, hidden while searching.
                        if (state.query.isBlank() && state.recentlyAdded.isNotEmpty()) {
                            Text(
                                "Recently added",
                                Modifier.padding(top = 6.dp, bottom = 6.dp),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // A horizontal lazy row can nest inside the vertical grid because
                            // their scroll axes differ.
                            LazyRow(
                                contentPadding = PaddingValues(bottom = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Lazy layouts require unique keys, so two entries with the same
                                // streamId in recentlyAdded would throw at composition.
                                items(
                                    state.recentlyAdded,
                                    key = { "r" + it.streamId }
                                ) { s ->
                                    Box(Modifier.width(112.dp)) {
                                        // The row offers unbounded width, so the Box fixes each
                                        // card at the grid's 112dp minimum to match the posters
                                        // below.
                                        PosterCard(
                                            title = s.name,
                                            imageUrl = s.streamIcon,
                                            ratingText = s.rating5,
                                            onClick = { onOpenDetail(s.streamId) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Keying by streamId lets each poster keep its composition when a new sort
                // reorders filtered. The same uniqueness rule applies here.
                items(state.filtered, key = { it.streamId }) { item ->
                    PosterCard(
                        title = item.name,
                        imageUrl = item.streamIcon,
                        ratingText = item.rating5,
                        onClick = { onOpenDetail(item.streamId) }
                    )
                }
            }
        }
    }
}
