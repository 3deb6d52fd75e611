/*
 * Shows a titled horizontal row of resumable movies taken from the library's continue-watching
 * flow, each drawn as a poster with a progress bar and a title. Tapping a card stores a PlayItem
 * in Playback.current and only then calls onOpenPlayer, so the player that opens reads what to
 * play from that shared slot. The flow is collected with the lifecycle, so it isn't collected
 * while the screen's lifecycle is below started.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBlue

/** Filmler için "izlemeye devam et" satırı; karta basınca kalınan yerden oynatır. */
@Composable
fun ContinueWatchingRow(onOpenPlayer: () -> Unit) {
    val library = ServiceLocator.library
    // Starts as an empty list, so nothing is drawn until the flow delivers its first value.
    val continueList by library.continueWatching.collectAsStateWithLifecycle(initialValue = emptyList())
    // Only movies belong to this screen; an empty list shows no title either.
    val movies = continueList.filter { it.type == "vod" }
    if (movies.isEmpty()) return
    Column {
        Text(
            stringResource(R.string.continue_watching),
            Modifier.padding(top = 6.dp, bottom = 6.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // Only the bottom gets padding, which leaves 10 dp below the row before whatever follows.
        LazyRow(
            contentPadding = PaddingValues(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // No key is given, so cards are tracked by their position in the filtered list.
            items(movies) { item ->
                // The stream URL is built at click time, and positionMs makes the player resume
                // where the movie was left.
                Column(
                    Modifier
                        .width(148.dp)
                        .tvFocus(10)
                        .clickable {
                            // This must run before onOpenPlayer, since the player takes its item
                            // from Playback.current. The third argument, false, marks the item as
                            // not live, and the URL comes from the item's id and ext.
                            Playback.current = PlayItem(
                                item.title, ServiceLocator.xtream.vodUrl(item.id, item.ext), false,
                                contentType = item.type, contentId = item.id, poster = item.poster,
                                ext = item.ext, startPositionMs = item.positionMs
                            )
                            // The navigation happens only after the item has been stored.
                            onOpenPlayer()
                        }
                ) {
                    // The bar's fill is the watched fraction, clamped to 0..1; an unknown
                    // duration shows an empty bar.
                    val progress = if (item.durationMs > 0) (item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f)
                    else 0f
                    Box {
                        // The poster is 148 by 86 dp, the same width as the card, so the progress
                        // track below spans the image.
                        PosterImage(item.poster, Modifier.width(148.dp).height(86.dp), 10)
                        // The track is inset 6 dp from the poster's bottom and sides and drawn in
                        // translucent black over the image.
                        Box(
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(6.dp)
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0x66000000))
                        ) {
                            // For example, positionMs 30 000 with durationMs 120 000 gives 0.25,
                            // so the blue fill covers a quarter of the track.
                            Box(Modifier.fillMaxWidth(progress).height(4.dp).background(XBlue))
                        }
                    }
                    // Long titles are cut to one line with an ellipsis, so every card keeps the
                    // same height.
                    Text(
                        item.title,
                        Modifier.padding(top = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
