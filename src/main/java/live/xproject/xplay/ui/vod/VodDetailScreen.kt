/*
 * Shows the details of one movie by id and the actions on it. The details come from the xtream
 * service on the IO dispatcher, and the screen shows a loading view, an error view with retry, or
 * the full detail view. Two library flows decide the favorite icon and the resume position. Play
 * fills Playback.current and then calls onPlay. A once-per-second poll of Downloads drives the
 * download button, and the trailer opens in an external app through an ACTION_VIEW intent.
 */
package live.xproject.xplay.ui.vod

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.VodInfoResponse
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

/**
 * onBack is called only by the round back button in the header, and onPlay only after
 * Playback.current has been set, so whatever onPlay opens can read the item.
 */
@Composable
fun VodDetailScreen(vodId: Int, onBack: () -> Unit, onPlay: () -> Unit) {
    // The same service object loads the details and builds the stream URL for both play and
    // download.
    val x = ServiceLocator.xtream
    val context = LocalContext.current
    val library = ServiceLocator.library
    // Both flows start as empty lists, so the first frames show the item as not a favorite with no
    // resume position until the library emits.
    val favorites by library.favorites.collectAsStateWithLifecycle(initialValue = emptyList())
    val continueWatching by library.continueWatching.collectAsStateWithLifecycle(initialValue = emptyList())
    var info by remember { mutableStateOf<VodInfoResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf("") }
    // attempt is never read for display; bumping it only changes the effect key so the load runs
    // again.
    var attempt by remember { mutableIntStateOf(0) }

    // Only entries typed "vod" with this id count, so a favorite of another type that shares the
    // numeric id does not light the heart.
    val isFav = favorites.any { it.type == "vod" && it.id == vodId }
    // The first matching entry supplies the resume point, for example positionMs 90000 starts
    // playback at 1.5 minutes; with no entry it starts at 0.
    val start = continueWatching.firstOrNull { it.type == "vod" && it.id == vodId }
    val resumeMs = start?.positionMs ?: 0L
    // Runs once per vodId and again on each retry. A failure leaves info null, which shows the
    // error with a retry. The finally block always clears loading, even on failure.
    LaunchedEffect(vodId, attempt) {
        // title falls back to an empty string when the response has no name; the header, favorite,
        // player item and download metadata all use it.
        try { info = withContext(Dispatchers.IO) { x.vodInfo(vodId) }; title = info?.movieData?.name ?: "" }
        catch (_: Throwable) {} finally { loading = false }
    }
    // Nothing below is composed while loading or after a failed load. The download polling further
    // down only starts once the details have loaded.
    if (loading) { LoadingState(); return }
    // Retry sets loading first so the spinner shows at once, then increments attempt to relaunch
    // the effect above.
    if (info == null) { ErrorState(stringResource(R.string.error_vod), { loading = true; attempt++ }); return }
    // info is a delegated state property, so it cannot be smart cast; the local copy keeps a
    // nullable type, which is why every access below uses ?.
    val i = info
    Column(Modifier.fillMaxSize().background(XBg).verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().height(230.dp)) {
            // The first backdrop image is preferred, with the poster used when there is no
            // backdrop.
            PosterImage(i?.info?.backdrop?.firstOrNull() ?: i?.info?.movieImage,
                Modifier.fillMaxWidth().height(230.dp), 0)
            // Drawn over the image, this gradient runs from translucent black to the screen
            // background so the header fades into the page.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x66000000), XBg))))
            Box(Modifier.padding(12.dp).size(40.dp)
                .background(Color(0x88000000), CircleShape).tvFocusBorder(20)
                .clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            // Favorite
            Box(Modifier.align(Alignment.TopEnd).padding(12.dp).size(40.dp)
                .background(Color(0x88000000), CircleShape).tvFocusBorder(20)
                .clickable { library.toggleFavorite(FavItem("vod", vodId, title, i?.info?.movieImage, i?.movieData?.containerExtension)) },
                contentAlignment = Alignment.Center) {
                Icon(if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, null, tint = if (isFav) XBlue else Color.White)
            }
        }
        Row(Modifier.padding(16.dp)) {
            PosterImage(i?.info?.movieImage, Modifier.width(110.dp).aspectRatio(0.68f))
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Each line appears only when its field is non-null; a present but empty value
                // still gives a label with nothing after it.
                i?.info?.genre?.let { MetaLine(stringResource(R.string.genre), it) }
                i?.info?.releasedate?.let { MetaLine(stringResource(R.string.year), it) }
                i?.info?.duration?.let { MetaLine(stringResource(R.string.duration), it) }
                i?.info?.rating?.let { MetaLine(stringResource(R.string.rating), it) }
            }
        }
        // The stream URL is built at click time from the container extension, which the panel may
        // leave out.
        Button(
            onClick = {
                val url = x.vodUrl(vodId, i?.movieData?.containerExtension)
                Playback.current = PlayItem(title, url, false, i?.info?.genre,
                                            contentType = "vod", contentId = vodId, poster = i?.info?.movieImage,
                                            ext = i?.movieData?.containerExtension,
                                            startPositionMs = resumeMs)
                onPlay()
            },
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(52.dp)
                .tvFocusBorder(14),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XBlue)
        ) { Text("Play", fontWeight = FontWeight.Bold) }
        // Offline download
        val dlKey = Downloads.keyOf("vod", vodId, null)
        var dlRow by remember { mutableStateOf<Downloads.Row?>(null) }
        // Keyed only on vodId, this loop runs until the screen leaves composition, which cancels
        // it at delay. A null status means no download exists for the key.
        LaunchedEffect(vodId) { while (true) { dlRow = Downloads.statusFor(context, dlKey); delay(1000) } }
        val row = dlRow
        OutlinedButton(
            onClick = {
                if (row == null) {
                    val url = x.vodUrl(vodId, i?.movieData?.containerExtension)
                    // The download reuses the same key parts, type "vod" and this id, so statusFor
                    // and remove find it by dlKey.
                    Downloads.add(context, url, Downloads.Meta(title, i?.info?.movieImage, i?.movieData?.containerExtension, "vod", vodId, subtitle = i?.info?.genre))
                } else Downloads.remove(context, dlKey)
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(48.dp).tvFocusBorder(14),
            shape = RoundedCornerShape(14.dp)
        ) {
            Icon(if (row?.done == true) Icons.Rounded.CheckCircle else Icons.Rounded.Download,
                null, modifier = Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(8.dp))
            // done is checked before failed, so a finished row never reads as failed; an active
            // row at 42 percent reads as the downloading text followed by " 42%".
            val label = when {
                row == null -> stringResource(R.string.download)
                row.done -> stringResource(R.string.downloaded) + " - remove"
                row.failed -> "Failed - retry"
                else -> stringResource(R.string.downloading) + " ${row.percent}%"
            }
            Text(label, color = XBlue, fontWeight = FontWeight.SemiBold)
        }
        // Trailer
        i?.info?.youtubeTrailer?.takeIf { it.isNotBlank() }?.let { rawId ->
            val url = if (rawId.startsWith("http")) rawId else "https://www.youtube.com/watch?v=$rawId"
            OutlinedButton(
                onClick = {
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that may not
                        // be an Activity.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(48.dp).tvFocusBorder(14),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Trailer", color = XBlue, fontWeight = FontWeight.SemiBold) }
        }
        i?.info?.plot?.let { Text(it, Modifier.padding(16.dp), color = XMuted, fontSize = 14.sp) }
        // Blank cast text is skipped, and non-blank text is put into the formatted cast_label
        // string.
        i?.info?.cast?.takeIf { it.isNotBlank() }?.let {
            Text(stringResource(R.string.cast_label, it), Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = XMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}
/**
 * Label and value sit on one row at 12sp, and the value is cut to a single line so long genre
 * lists do not wrap.
 */
@Composable private fun MetaLine(label: String, value: String) {
    Row(Modifier.padding(vertical = 1.dp)) {
        Text("$label: ", color = XBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = Color.White, fontSize = 12.sp, maxLines = 1)
    }
}
