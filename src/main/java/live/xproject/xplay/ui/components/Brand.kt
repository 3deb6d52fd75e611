/*
 * Draws the app's brand mark with Compose. XPlayLogo reads BrandState on each call: a non-blank
 * logo URL is loaded as a remote image through Coil, and otherwise it draws the bundled emblem
 * beside the app name, with the first letter in XBlueBright and the rest in white. XPlayEmblem
 * draws only the bundled emblem at a square size.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import live.xproject.xplay.R
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBlueBright

/** Marka logosu: logo adresi varsa onu gösterir, yoksa amblem ve iki renkli uygulama adı. */
@Composable
fun XPlayLogo(modifier: Modifier = Modifier, size: Dp = 56.dp, fontSize: TextUnit = 34.sp) {
    val logoUrl = BrandState.logoUrl
    // A null, empty or whitespace-only URL falls through to the built-in emblem and name.
    if (!logoUrl.isNullOrBlank()) {
        // Only the height is set, so ContentScale.Fit keeps the image's aspect ratio within that
        // height.
        AsyncImage(
            model = logoUrl,
            contentDescription = BrandState.appName ?: "logo",
            modifier = modifier.height(size),
            contentScale = ContentScale.Fit,
        )
        // Returning here stops the fallback Row from being drawn as well.
        return
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.xplay_emblem),
            contentDescription = "XPlay",
            modifier = Modifier.size(size),
        )
        // The gap scales with the emblem: at the default 56.dp it is 8.96.dp.
        Spacer(Modifier.width(size * 0.16f))
        // When BrandState gives no name, the name comes from the app_name string resource.
        val appName = BrandState.appName ?: stringResource(R.string.app_name)
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = XBlueBright, fontWeight = FontWeight.Black)) {
                    // For "XPlay", "X" is drawn in blue and "Play" in white. An empty name gives
                    // two empty spans, so no text shows and nothing fails.
                    append(appName.take(1))
                }
                withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Black)) {
                    append(appName.drop(1))
                }
            },
            fontSize = fontSize,
        )
    }
}

/** Tek başına logo. */
@Composable
fun XPlayEmblem(modifier: Modifier = Modifier, size: Dp = 96.dp) {
    Image(
        painter = painterResource(R.drawable.xplay_emblem),
        contentDescription = "XPlay",
        modifier = modifier.size(size),
    )
}
