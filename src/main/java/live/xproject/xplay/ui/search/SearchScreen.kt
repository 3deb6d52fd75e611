/*
 * Shows a search field and its results, all taken from SearchViewModel. The query text comes from
 * model.state, and each edit goes to model::onQuery. The three result lists come from
 * model.channels(), movies() and series() on each recomposition of the screen. What appears under
 * the field depends on the query and on the loading and loaded flags: nothing for a blank query, a
 * loading indicator or the no-result text when every list is empty, and otherwise a lazy list with
 * a header and rows for each non-empty section. Channel rows also get the lock state and the
 * Xtream repository, while movie and series rows get the onMovie and onSeries callbacks. ResultRow
 * is the row layout they share.
 */
package live.xproject.xplay.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/**
 * Search: a query field, then the matching channels (they play), movies and series (they open
 * their detail). search_none once a search has finished with nothing found.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onMovie: (Int) -> Unit,
    onSeries: (Int) -> Unit,
    model: SearchViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Both lock sets start empty, so until their first emission no channel row is shown as locked.
    val lockedCats = ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(emptySet())
    val lockedChs = ServiceLocator.locks.lockedChannels.collectAsStateWithLifecycle(emptySet())
    // These are function calls rather than fields of state, so they are read again every time this
    // composable recomposes.
    val channels = model.channels()
    val movies = model.movies()
    val series = model.series()
    // True only when all three lists are empty at once.
    val nothing = channels.isEmpty() && movies.isEmpty() && series.isEmpty()
    Column(Modifier.fillMaxSize().background(XBg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(Color(0x88000000), CircleShape).tvFocusBorder(20)
                .clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Spacer(Modifier.width(10.dp))
            OutlinedTextField(
                value = state.query,
                onValueChange = model::onQuery,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search_hint)) },
                singleLine = true,
            )
        }
        when {
            // A blank query shows nothing, even if the lists still hold results from an earlier
            // query.
            state.query.isBlank() -> Unit
            // Loading is checked before loaded, so the indicator wins if both flags are set. If
            // all lists are empty and neither flag is set, the else branch shows an empty list.
            nothing && state.loading -> LoadingState()
            nothing && state.loaded -> Text(stringResource(R.string.search_none),
                Modifier.fillMaxWidth().padding(24.dp), color = XMuted, textAlign = TextAlign.Center)
            else -> LazyColumn(contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys carry a prefix per section, since a channel, a movie and a series may share
                // a number.
                if (channels.isNotEmpty()) {
                    section(R.string.channels_title)
                    // The row object is built once for the section and then invoked for each index
                    // through with(row).
                    val row = LiveResultItem(channels, ServiceLocator.xtream, onPlay, lockedCats, lockedChs)
                    // The key comes from the prefix and the stream id: stream 42 becomes "l42",
                    // while movie 42 becomes "v42".
                    items(channels.size, LiveKeyItems({ "l" + it.streamId }, channels),
                        LiveContentTypeItems(LiveDefaultContentType, channels)) { with(row) { invoke(it) } }
                }
                if (movies.isNotEmpty()) {
                    section(R.string.tab_movies)
                    val row = VodResultItem(movies, onMovie)
                    items(movies.size, VodKeyItems({ "v" + it.streamId }, movies),
                        VodContentTypeItems(VodDefaultContentType, movies)) { with(row) { invoke(it) } }
                }
                if (series.isNotEmpty()) {
                    section(R.string.tab_series)
                    val row = SeriesResultItem(series, onSeries)
                    items(series.size, SeriesKeyItems({ "s" + it.seriesId }, series),
                        SeriesContentTypeItems(SeriesDefaultContentType, series)) { with(row) { invoke(it) } }
                }
            }
        }
    }
}

/**
 * Each header is its own lazy item with no key, so it is identified by its position.
 */
private fun LazyListScope.section(title: Int) = item {
    Text(stringResource(title), Modifier.padding(top = 10.dp, bottom = 4.dp),
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/** One result: image, name, and for a channel the live mark and its lock state. */
@Composable
internal fun ResultRow(
    primary: String,
    imageUrl: String?,
    isLive: Boolean = false,
    isLocked: Boolean = false,
    isLockOpen: Boolean = false,
    onTap: () -> Unit,
) {
    // tvFocusBorder is placed before clickable and padding, so the focus outline follows the
    // rounded background, not the padded content.
    Row(
        Modifier.fillMaxWidth().background(Color(0x14FFFFFF), RoundedCornerShape(10.dp)).tvFocusBorder(10)
            .clickable(onClick = onTap).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channel logos are fitted into a square; posters keep their portrait shape.
        if (isLive) PosterImage(imageUrl, Modifier.size(48.dp), 8, ContentScale.Fit)
        else PosterImage(imageUrl, Modifier.width(40.dp).height(60.dp), 6)
        Spacer(Modifier.width(12.dp))
        Text(primary, Modifier.weight(1f), color = Color.White, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // One mark covers both the locked and the opened case, with isLockOpen passed through to
        // LockMark.
        if (isLocked || isLockOpen) LockMark(isLockOpen, XMuted, 16.dp)
        // The live label comes after the name and the lock mark, at the end of the row.
        if (isLive) Text(stringResource(R.string.live), Modifier.padding(start = 8.dp),
            color = XBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
