package live.xproject.xplay.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.ui.theme.XMuted

/** Afiş kartı: görsel, başlık ve 5 üzerinden puan. */
@Composable
fun PosterCard(title: String, imageUrl: String?, ratingText: Double, onClick: () -> Unit) {
    // The card fills its cell's width; the 0.68 aspect ratio sets the poster's height.
    Column(Modifier.fillMaxWidth().tvFocus(10).clickable(onClick = onClick)) {
        PosterImage(imageUrl, Modifier.fillMaxWidth().aspectRatio(0.68f), 10)
        Text(
            title,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A rating of 0 means the panel gave none, so no line is shown.
        if (ratingText > 0) Text("★ %.1f".format(ratingText), color = XMuted, fontSize = 11.sp)
    }
}
