/*
 * Renders a list screen that gathers continue-watching entries and favourites from the library and
 * shows them as vertical sections of horizontal rows. MyListScreen collects the library and lock
 * flows, splits favourites by their type string, and hands the lists, lock states and navigation
 * callbacks to the lazy column's content. buildMyListContent fixes the section order: recordings
 * and downloads entries first, an empty-state message when nothing is saved, then continue, live,
 * movie and series sections, each only when its list is non-empty. The card composables below take
 * their data and a click callback and pass clicks straight up.
 */
package live.xproject.xplay.ui.mylist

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.CoverDecode
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocus
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Entry composable for the screen; it reads its sources from ServiceLocator and leaves all
 * navigation to the five callbacks, with downloads defaulting to a no-op.
 */
@Composable
fun MyListScreen(
    onOpenPlayer: () -> Unit,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenDownloads: () -> Unit = {}
) {
    val library = ServiceLocator.library
    val xtream = ServiceLocator.xtream

    // The State object is kept as well as the delegated value because the content builder takes
    // continue-watching as a State, not as a plain list.
    val continueState = library.continueWatching.collectAsStateWithLifecycle(initialValue = emptyList())
    val continueList by continueState
    val favorites by library.favorites.collectAsStateWithLifecycle(initialValue = emptyList())

    // Favourites are split by exact type string. A favourite with any other type, say "radio",
    // lands in none of the three lists, yet still makes favorites non-empty, so neither the empty
    // message nor any favourite row appears for it.
    val liveFavs = favorites.filter { it.type == "live" }
    val vodFavs = favorites.filter { it.type == "vod" }
    val seriesFavs = favorites.filter { it.type == "series" }

    // Checks the whole favourites list rather than the three filtered ones, which is why an
    // unmatched type suppresses the empty message.
    val isAllEmpty = continueList.isEmpty() && favorites.isEmpty()

    // Заранее прогреваем родительский замок, если среди избранных каналов могут быть заблокированные.
    val lockedChannels = ServiceLocator.locks.lockedChannels.collectAsStateWithLifecycle(initialValue = emptySet())
    // Collected with an empty initial set, so the first frames treat no category as locked until
    // the flow emits.
    val lockedCats = ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(initialValue = emptySet())
    // Keyed on the locked-category set and the live favourite count. The effect restarts when
    // either changes, but not when live favourites are swapped for the same number of others.
    // runCatching discards any exception from warm, so a failure leaves the screen running.
    LaunchedEffect(lockedCats.value, liveFavs.size) {
        if (lockedCats.value.isNotEmpty() && liveFavs.isNotEmpty()) {
            kotlin.runCatching { ParentalLock.warm() }
        }
    }

    // Vertical padding only: each row supplies its own horizontal inset, 14 dp for entries and
    // titles and 12 dp for poster rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 14.dp, horizontal = 0.dp),
        content = MyListContent(
            isAllEmpty, liveFavs, vodFavs, seriesFavs, onOpenRecordings, onOpenDownloads,
            continueState, xtream, onOpenPlayer, lockedCats, lockedChannels, onOpenVod, onOpenSeries
        )
    )
}

/**
 * The list's sections, top to bottom. Each row opens its own item: continue cards resume where
 * they were left, live favourites play their channel, movie and series posters open their detail.
 */
internal fun buildMyListContent(
    isAllEmpty: Boolean,
    liveFavs: List<FavItem>,
    vodFavs: List<FavItem>,
    seriesFavs: List<FavItem>,
    onOpenRecordings: () -> Unit,
    onOpenDownloads: () -> Unit,
    continueList: State<List<ContinueItem>>,
    repo: XtreamRepository,
    onOpenPlayer: () -> Unit,
    lockedCats: State<Set<String>>,
    lockedChs: State<Set<Int>>,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // Секция Recordings — всегда сверху
    item { RecordingsItem(onOpenRecordings)(this) }

    // Секция скачанного
    item { DownloadsItem(onOpenDownloads)(this) }

    // Placed after the recordings and downloads items, so those two entries still show above the
    // empty message.
    if (isAllEmpty) {
        item {
            Text(
                stringResource(R.string.mylist_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                color = XMuted,
                textAlign = TextAlign.Center
            )
        }
    }

    // Секция Continue Watching
    if (continueList.value.isNotEmpty()) {
        // Each section is two lazy items, a title and its row, so the title is composed separately
        // from the row beneath it.
        item { SectionTitle(stringResource(R.string.cat_continue)) }
        item { ContinueRowItem(continueList, repo, onOpenPlayer)(this) }
    }

    // Секция Live Favorites
    if (liveFavs.isNotEmpty()) {
        item { SectionTitle(stringResource(R.string.mylist_favorites_live)) }
        // Live favourites also get the locked category and channel sets as State, along with the
        // repository and the player callback.
        item { with(LiveFavsRowItem(liveFavs, lockedCats, lockedChs, repo, onOpenPlayer)) { invoke() } }
    }

    // Секция VOD Favorites
    if (vodFavs.isNotEmpty()) {
        item { SectionTitle(stringResource(R.string.mylist_favorites_vod)) }
        // Movie and series rows take only their list and an id callback; each passes the clicked
        // favourite's id to its own destination.
        item { with(MovieFavsPosterItem(vodFavs, onOpenVod)) { invoke() } }
    }

    // Секция Series Favorites
    if (seriesFavs.isNotEmpty()) {
        item { SectionTitle(stringResource(R.string.mylist_favorites_series)) }
        item { with(SeriesFavsPosterItem(seriesFavs, onOpenSeries)) { invoke() } }
    }
}

/**
 * Modifier order matters here: the outer padding sits outside the rounded clip as a margin, the
 * click area and focus border follow the clipped shape, and the last padding spaces the content
 * inside the clickable area.
 */
@Composable
internal fun RecordingsEntry(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it labels the row.
        Icon(
            Icons.Rounded.FiberManualRecord,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFFF5A5A)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            stringResource(R.string.recordings_title),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The weighted spacer takes the leftover width, pushing the chevron to the far end of the
        // row.
        Spacer(modifier = Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = XMuted)
    }
}

/**
 * Same layout as RecordingsEntry; only the icon, its tint and the title differ, so any layout
 * change must be made in both.
 */
@Composable
internal fun DownloadsEntry(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Rounded.Download,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = XBlue
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            stringResource(R.string.downloads_title),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = XMuted)
    }
}

/**
 * The 14 dp start padding lines titles up with the entries' horizontal inset.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 14.dp, top = 18.dp, bottom = 10.dp),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Card width 148 dp. Progress is position over duration, clamped to 0..1. For example, 30000 of
 * 120000 ms gives 0.25, a quarter-width fill. A duration of zero or less yields 0, avoiding
 * division by zero, and a position past the end is capped at 1.
 */
@Composable
internal fun ContinueCard(item: ContinueItem, onClick: () -> Unit) {
    val w = 148.dp
    val progress = if (item.durationMs > 0) (item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f)
    else 0f

    Column(
        modifier = Modifier
            .width(w)
            .tvFocus(10)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Stacks the progress bar over the bottom of the poster. The 6 dp padding insets the
        // track, so it spans the card width minus 12 dp.
        Box {
            PosterImage(poster = item.poster, modifier = Modifier.width(w).height(86.dp), radius = 10)
            // Progress bar background
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x66000000))
            ) {
                // Progress fill
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = progress)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(XBlue)
                )
            }
        }
        // The title is cut to one line with an ellipsis, so long names keep every card the same
        // height.
        Text(
            item.title,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Square 84 dp logo card. The lock badge appears only when one of the two flags is set, and by
 * default neither is.
 */
@Composable
internal fun LogoCard(
    item: FavItem,
    isLocked: Boolean = false,
    isUnlocked: Boolean = false,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(84.dp)
            .tvFocus(12)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .width(84.dp)
                .height(84.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(XSurfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // The 64 dp logo sits centred in an 84 dp tile. ContentScale.Fit keeps the whole logo
            // visible rather than cropping it.
            PosterImage(
                poster = item.poster,
                modifier = Modifier.width(64.dp).height(64.dp),
                radius = 8,
                contentScale = ContentScale.Fit,
                highQuality = true,
                size = 240
            )
            if (isLocked || isUnlocked) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .background(XSurface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Receives false whenever isLocked is true, so a card flagged both locked and
                    // unlocked gets the same badge as a locked one.
                    LockMark(!isLocked, XMuted, 13.dp)
                }
            }
        }
        Text(
            item.title,
            modifier = Modifier.padding(top = 5.dp),
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Horizontal row of 96 by 144 dp posters, used for the movie and series favourites through the id
 * callback.
 */
@Composable
internal fun PosterRow(
    items: List<FavItem>,
    onClick: (Int) -> Unit
) {
    // 12 dp between posters plus 12 dp of row padding keeps the first and last posters off the
    // screen edges while letting the row scroll under them.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Here items refers to the parameter list passed to the LazyListScope items function. Each
        // click passes that favorite's id.
        items(items) { fav ->
            Column(
                modifier = Modifier
                    .width(96.dp)
                    .tvFocus(12)
                    .clickable { onClick(fav.id) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Width matches the column's 96 dp, so the poster and the title below share one
                // centre line.
                PosterImage(
                    poster = fav.poster,
                    modifier = Modifier.width(96.dp).height(144.dp),
                    radius = 12,
                    highQuality = true,
                    size = CoverDecode.COVER_WIDTH
                )
                // The title is kept to one line, so posters with long titles stay aligned across
                // the row.
                Text(
                    fav.title,
                    modifier = Modifier.padding(top = 5.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
