package live.xproject.xplay.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterCard
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/** The Series tab: category chips, sort, and the series of the chosen category as posters. */
@Composable
fun SeriesScreen(onOpenSeries: (Int) -> Unit, model: SeriesViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        when {
            state.loading -> LoadingState()
            state.error != null -> ErrorState(state.error!!, onRetry = { model.load() })
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        CategoryChips(state.categories, state.selectedCategory, model::selectCategory)
                        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("default" to "Default", "az" to "A-Z", "rating" to "Top rated")
                                .forEach { (key, label) ->
                                    val selected = state.sort == key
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
                                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                        }
                    }
                }
                items(state.sorted, key = { it.seriesId }) { s ->
                    PosterCard(title = s.name, imageUrl = s.cover, ratingText = s.rating5, onClick = { onOpenSeries(s.seriesId) })
                }
            }
        }
    }
}
