package live.xproject.xplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import live.xproject.xplay.R
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Ortalanmış yükleniyor göstergesi. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // fillMaxSize lets the indicator centre within whatever space the caller gives it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = XBlue)
    }
}

/** Hata mesajı + yeniden dene butonu. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An 8 dp gap separates the message from the retry button.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(message, color = XMuted, textAlign = TextAlign.Center)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
    }
}

/**
 * Poster/hero görseli (Coil SubcomposeAsyncImage). radius ile köşe yuvarlama,
 * XSurfaceElevated arka plan; highQuality ise kenarları kırpılan model kullanılır.
 */
@Composable
fun PosterImage(poster: String?, modifier: Modifier = Modifier,
        radius: Int = 12, contentScale: ContentScale = ContentScale.Crop,
        highQuality: Boolean = false, size: Int = LOGO_ROW_PX) {
    // Only highQuality images go through the trimming request. Other images hand the URL string
    // straight to Coil.
    val model: Any? = if (highQuality) rememberLogoModel(poster, size) else poster
    // Clip comes before background, so the XSurfaceElevated fill follows the same rounded corners
    // as the image. radius is read as dp.
    SubcomposeAsyncImage(model = model, contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(radius.dp)).background(XSurfaceElevated),
            loading = { Box(Modifier.fillMaxSize().background(XSurfaceElevated)) },
            error = { Box(Modifier.fillMaxSize().background(XSurfaceElevated)) },
            contentScale = contentScale)
}
