/*
 * Draws the channel-change overlay that sits across the bottom of the player: logo, number badge,
 * name and an optional tag, then a "now" row, a progress bar and a "next" row. ZapInfoBar works
 * out which programme is airing and which comes next by comparing programme start and stop values
 * with the current time in epoch seconds. It formats times through the private fmt helper, using
 * the device's time format. The programme rows and the progress track are always laid out, even
 * when empty, so the bar keeps the same height while zapping. resolutionLabel is a separate helper
 * that turns video dimensions into a short quality label.
 */
package live.xproject.xplay.ui.player

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import java.util.Date
import kotlin.math.max

/**
 * The start and stop values of programme and following must be epoch seconds, because they are
 * compared with System.currentTimeMillis() / 1000.
 */
@Composable
fun ZapInfoBar(
    channel: ZapChannel,
    programme: PlayerProgramme?,
    following: PlayerProgramme?,
    showNoEpg: Boolean,
    tag: String?,
    modifier: Modifier = Modifier
) {
    val tv = isTv()
    val ctx = LocalContext.current
    // The formatter is keyed on the context, so it is rebuilt only when the context changes.
    // DateFormat.getTimeFormat follows the user's 12- or 24-hour setting.
    val timeFmt = remember(ctx) { DateFormat.getTimeFormat(ctx) }

    // Programme airing now (if any) and the one after it.
    val now = System.currentTimeMillis() / 1000
    // A programme counts as airing only when start <= now < stop, so the stop time is exclusive.
    // For example, with start 1000 and stop 2000, a now of 2000 is no longer current.
    val current = programme?.takeIf { it.start <= now && now < it.stop }
    // If programme is airing, following becomes next. Otherwise programme itself is next only if
    // it has not started yet. A programme that has already ended gives neither a current nor a
    // next entry, and following is then ignored.
    val next = if (current != null) following else programme?.takeIf { it.start > now }

    // The gradient darkens towards the bottom so white text stays readable over video.
    // navigationBarsPadding keeps the content above the system bars, and TV gets wider side
    // insets.
    Box(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000), Color(0xE6000000))))
            .navigationBarsPadding()
            .padding(start = if (tv) 48.dp else 16.dp, top = 40.dp, end = if (tv) 48.dp else 16.dp, bottom = if (tv) 28.dp else 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank logo drops both the image and its spacer, so the text column starts
            // at the left edge.
            if (!channel.logo.isNullOrBlank()) {
                PosterImage(
                    channel.logo, Modifier.size(if (tv) 64.dp else 48.dp),
                    radius = 10, contentScale = ContentScale.Fit, true
                )
                Spacer(Modifier.width(16.dp))
            }
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The number badge appears only for positive channel numbers; zero or negative
                    // numbers hide it.
                    if (channel.num > 0) {
                        Box(
                            Modifier
                                .background(XBlue, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        ) {
                            Text(
                                channel.num.toString(), color = Color.White,
                                fontSize = if (tv) 14.sp else 13.sp, fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                    }
                    // weight(1f) gives the name whatever width is left, so a long name ellipsizes
                    // instead of pushing the tag off the row.
                    Text(
                        channel.name, fontSize = if (tv) 20.sp else 17.sp,
                        fontWeight = FontWeight.Bold, color = Color.White,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Optional stream-property tag to the right of the name.
                    if (tag != null) {
                        Spacer(Modifier.width(10.dp))
                        Box(
                            Modifier
                                .border(1.dp, Color(0x99FFFFFF), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp)
                        ) {
                            Text(tag, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (current != null) {
                        // The minimum width matches the label on the next row, so the times on
                        // both rows line up.
                        Text(
                            stringResource(R.string.info_now), color = XBlueBright,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.widthIn(min = 48.dp)
                        )
                        Text(
                            "${fmt(timeFmt, current.start)} - ${fmt(timeFmt, current.stop)}",
                            color = Color(0xFFB9C4DC), fontSize = 12.sp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            current.title.ifBlank { "-" }, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold, color = Color.White,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                    } else if (showNoEpg && next == null) {
                        // This is shown only when the caller asks for it and there is neither a
                        // current nor an upcoming programme. Otherwise the blank placeholder below
                        // keeps the row.
                        Text(stringResource(R.string.no_epg), color = Color(0xFF8A96B2), fontSize = 13.sp)
                    } else {
                        // No programme data: keep the row height so layout doesn't jump.
                        Text("", fontSize = 14.sp)
                    }
                }

                // Live progress of the current programme.
                val progress = if (current != null) {
                    ((now - current.start).toFloat() / (current.stop - current.start)).coerceIn(0f, 1f)
                } else 0f
                // The track is always laid out but is transparent when nothing is airing. Because
                // current needs start <= now < stop, stop - start is positive here, so the
                // progress division cannot divide by zero. For example, start 1000, stop 2000 and
                // now 1250 give a progress of 0.25.
                Box(
                    Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(if (current != null) Color(0x33FFFFFF) else Color.Transparent, RoundedCornerShape(2.dp))
                ) {
                    if (current != null) {
                        // fillMaxWidth(progress) fills that fraction of the track. Progress is
                        // computed from now only when the bar is composed, so it advances only
                        // when the composable runs again.
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .height(3.dp)
                                .background(XBlue, RoundedCornerShape(2.dp))
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This row shows whichever programme was chosen as next, whether that came
                    // from following or from an unstarted programme.
                    if (next != null) {
                        Text(
                            stringResource(R.string.info_next), color = Color(0xFF8A96B2),
                            fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.widthIn(min = 48.dp)
                        )
                        // Only the start time is shown for the next programme; its stop time is
                        // not used.
                        Text(fmt(timeFmt, next.start), color = Color(0xFFB9C4DC), fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            next.title.ifBlank { "-" }, fontSize = 12.sp,
                            color = Color(0xFFB9C4DC), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                        )
                    } else {
                        // No next programme: reserve the row height to avoid layout jump
                        Text("", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Short resolution label from the video dimensions; null when either is unknown (<= 0).
 * Uses the height-equivalent of the width so 16:9 frames classify correctly.
 */
fun resolutionLabel(width: Int, height: Int): String? =
    if (width <= 0 || height <= 0) null else when (max(height, width * 9 / 16)) {
        in 2000..Int.MAX_VALUE -> "4K"
        in 1000..1999          -> "1080p"
        in 700..999            -> "720p"
        else                   -> "SD"
    }

/**
 * Seconds are multiplied by 1000 to get the milliseconds that Date expects. If format throws,
 * runCatching turns the failure into an empty string, so the row still renders.
 */
private fun fmt(fmt: java.text.DateFormat, sec: Long): String =
    runCatching { fmt.format(Date(sec * 1000L)) }.getOrDefault("")
