/*
 * Shows one series' details. It loads the series info off the main thread, then draws a cover
 * header with back and favorite buttons, the title, plot, an optional trailer button, season
 * chips, a start-or-continue button and the episode list for the selected season. Favorites,
 * continue-watching positions and the watched set come from library flows, so the heart icon,
 * checkmarks and start button update as those flows emit. Playing an episode sets the shared
 * Playback queue and current item before calling onPlay, so both are in place when onPlay runs.
 * EpisodeRow draws one episode entry with its own watched toggle.
 */
package live.xproject.xplay.ui.series

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Episode
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

@Composable
fun SeriesDetailScreen(seriesId: Int, onBack: () -> Unit, onPlay: () -> Unit) {
    val xt = ServiceLocator.xtream
    val lib = ServiceLocator.library
    // Both flows start as empty lists until their first emission, so isFav is false and every
    // resume position is 0 until then.
    val favs by lib.favorites.collectAsStateWithLifecycle(emptyList())
    val cw by lib.continueWatching.collectAsStateWithLifecycle(emptyList())
    var info by remember { mutableStateOf<SeriesInfoResponse?>(null) }
    // Holds a season number, not a map key; -1 means no season could be picked.
    var season by remember { mutableIntStateOf(-1) }
    var loading by remember { mutableStateOf(true) }
    // Exists only to re-key the effect below; its value is never read otherwise.
    var attempt by remember { mutableIntStateOf(0) }
    val isFav = favs.any { it.type == "series" && it.id == seriesId }

    // Keyed on seriesId and the retries, so the request runs again only when either changes.
    LaunchedEffect(seriesId, attempt) {
        // Any exception from the request, including a parse failure, lands in onFailure, which
        // only clears loading and leaves info unchanged.
        runCatching {
            withContext(Dispatchers.IO) { xt.seriesInfo(seriesId) }
        }.onSuccess { r ->
            info = r
            val seasons = r.episodes.keys.mapNotNull { it.toIntOrNull() }
            // Picks the lowest positive season, so Specials (0) is skipped when real seasons
            // exist. For example, keys "0","3","1" give 1; only "0" gives 0; no numeric keys give
            // -1.
            season = (seasons.filter { it > 0 }.minOrNull() ?: seasons.minOrNull() ?: -1)
            loading = false
        }.onFailure { loading = false }
    }

    // Returning early skips the rest of the layout until the effect clears loading.
    if (loading) { LoadingState(); return }
    // A failed request leaves info null, which shows the error with a retry.
    val resp = info ?: run { ErrorState(stringResource(R.string.error_series), { loading = true; attempt++ }); return }
    // Sorts numerically rather than as text, so "0","2","10" stay in that order; non-numeric keys
    // sort as 0.
    val sortedSeasonKeys = resp.episodes.keys.sortedBy { it.toIntOrNull() ?: 0 }
    // The real seasons drop "0" unless it is the only key, which keeps Specials out of the queue
    // and the start button when other seasons exist.
    val seasons = sortedSeasonKeys.filter { it != "0" }.ifEmpty { sortedSeasonKeys }
    // A season of -1, or one with no matching key, yields an empty list and no rows.
    val eps = resp.episodes[season.toString()] ?: emptyList()
    val meta = resp.info
    val seriesName = meta?.name.orEmpty()

    Column(Modifier.fillMaxSize().background(XBg)) {
        // Hero header
        Box(Modifier.fillMaxWidth().height(180.dp)) {
            PosterImage(meta?.cover, Modifier.fillMaxWidth().height(180.dp), 0)
            Box(
                Modifier.padding(12.dp).size(40.dp).background(Color(0x88000000), CircleShape)
                    .tvFocusBorder(20)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            // Toggling writes to the library; the icon changes only when the favorites flow emits
            // a list that contains a matching series entry.
            Box(
                Modifier.align(Alignment.TopEnd).padding(12.dp).size(40.dp)
                    .background(Color(0x88000000), CircleShape)
                    .clickable { lib.toggleFavorite(FavItem("series", seriesId, seriesName, meta?.cover)) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = null,
                    tint = if (isFav) XBlue else Color.White,
                )
            }
        }
        Text(seriesName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        meta?.plot?.let { Text(it, color = XMuted, fontSize = 13.sp, maxLines = 3, modifier = Modifier.padding(horizontal = 16.dp)) }

        // A blank trailer value counts as no trailer, so the button is hidden.
        val trailer = meta?.youtubeTrailer?.takeIf { it.isNotBlank() }
        if (trailer != null) {
            val ctx = LocalContext.current
            // Anything not starting with "http" is treated as a YouTube video id and turned into a
            // watch URL.
            val url = if (trailer.startsWith("http")) trailer else "https://www.youtube.com/watch?v=$trailer"
            OutlinedButton(
                onClick = {
                    runCatching {
                        // runCatching swallows a launch failure, such as no app able to open the
                        // link, so tapping does nothing instead of crashing.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Rounded.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Trailer")
            }
        }

        // Seasons
        LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips list every key, including "0", so Specials still gets an S0 chip even
            // though it is left out of the real seasons.
            items(sortedSeasonKeys.size) { i ->
                val s = sortedSeasonKeys[i].toIntOrNull() ?: 0
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp))
                        .background(if (s == season) XBlue else XSurface)
                        .tvFocusBorder(20)
                        .clickable { season = s }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text("S$s", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // Continue watching for this series
        val watched by lib.watched.collectAsStateWithLifecycle(emptySet())

        // For series "Lost" and episode number 3, the title becomes "Lost - E3"; the image falls
        // back to the series cover when the episode has none.
        fun toPlayItem(e: Episode, start: Long): PlayItem {
            val title = "$seriesName - E${e.episodeNum}"
            val img = e.info?.movieImage ?: meta?.cover
            val src = xt.seriesUrl(e.id, e.containerExtension)
            return PlayItem(title, src, false, subtitle = e.title, contentType = "series", contentId = seriesId, poster = img, ext = e.containerExtension, episodeId = e.id, startPositionMs = start)
        }
        // The queue holds the real seasons, or only Specials when the episode belongs to them.
        fun playEpisode(e: Episode) {
            // Resumes from the continue-watching entry for this exact series and episode,
            // otherwise from 0.
            val start = cw.firstOrNull { it.type == "series" && it.id == seriesId && it.episodeId == e.id }?.positionMs ?: 0L
            // The inequality holds only when "0" was dropped alongside real seasons; then an
            // episode found in "0" gets a Specials-only queue, and any other episode gets the real
            // seasons in sorted order.
            val queueSeasons = if (seasons != sortedSeasonKeys && resp.episodes["0"]?.any { it.id == e.id } == true) listOf("0") else seasons
            // Every queued item starts at 0; only the tapped episode below carries the resume
            // position. Both Playback fields are set before onPlay so they are ready when it runs.
            Playback.episodes = queueSeasons.flatMap { resp.episodes[it] ?: emptyList() }.map { ep -> toPlayItem(ep, 0L) }
            Playback.current = toPlayItem(e, start)
            onPlay()
        }
        // First episode of the real seasons not yet marked as watched
        val playSeason = remember(watched, resp.episodes, sortedSeasonKeys) {
            // Scans the real seasons in sorted order and returns the first episode whose key is
            // not in the watched set; null when all are watched or there are none, which hides the
            // button.
            seasons.firstNotNullOfOrNull { s -> resp.episodes[s]?.firstOrNull { lib.episodeKey(seriesId, it.id) !in watched } }
        }
        if (playSeason != null) {
            // Any watched key starting with the series id and a colon (for id 42, "42:") counts as
            // progress, which switches the label to Continue.
            val started = watched.any { it.startsWith("$seriesId:") }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    .background(XBlue, RoundedCornerShape(12.dp)).tvFocusBorder(12).clickable { playEpisode(playSeason) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.PlayArrow, null, tint = Color.White, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                // The label reflects the watched set, while the resume position used on tap comes
                // from continue-watching, so the two can disagree.
                Text("${if (started) "Continue" else "Start"} - E${playSeason.episodeNum}. ${playSeason.title}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
        }

        // Shows only the selected season's episodes; tapping a chip changes season and so this
        // list.
        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(eps.size) { i ->
                val e = eps[i]
                val key = lib.episodeKey(seriesId, e.id)
                val isWatched = key in watched
                EpisodeRow(
                    episode = e,
                    watched = isWatched,
                    onToggleWatched = { lib.toggleWatched(seriesId, e.id, isWatched) },
                ) {
                    playEpisode(e)
                }
            }
        }
    }
}

/**
 * Tapping the row plays the episode, while the inner watched box has its own click handler. The
 * play badge at the end has no handler of its own, so taps on it reach the row and play the
 * episode.
 */
@Composable
internal fun EpisodeRow(episode: Episode, watched: Boolean, onToggleWatched: () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(XSurface, RoundedCornerShape(12.dp)).tvFocusBorder(12).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PosterImage(episode.info?.movieImage, Modifier.width(96.dp).height(56.dp), 8)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("E${episode.episodeNum}. ${episode.title}", color = if (watched) XMuted else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // The duration line appears only when the episode info carries one.
            episode.info?.duration?.let { Text(it, color = XMuted, fontSize = 11.sp) }
        }
        // watched toggle — checkbox
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).tvFocusBorder(8).clickable(onClick = onToggleWatched),
            contentAlignment = Alignment.Center,
        ) {
            // Checked and unchecked states differ in icon, tint and description, so the state does
            // not depend on color alone.
            Icon(
                if (watched) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                contentDescription = if (watched) "Watched" else "Mark as watched",
                tint = if (watched) XBlue else XMuted, modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(6.dp))
        Box(Modifier.size(36.dp).background(XBlue, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = stringResource(R.string.watch), tint = Color.White, modifier = Modifier.size(22.dp))
        }
    }
}
