package live.xproject.xplay.ui.components

import android.util.Xml
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

private val client = OkHttpClient()

/** Item titles of an RSS feed, in feed order; the channel's own title is not one of them. */
internal fun rssTitles(xml: String): List<String> {
    val p = Xml.newPullParser()
    p.setInput(StringReader(xml))
    val titles = ArrayList<String>()
    var inItem = false
    while (p.next() != XmlPullParser.END_DOCUMENT) {
        if (p.eventType == XmlPullParser.START_TAG && p.name == "item") inItem = true
        else if (p.eventType == XmlPullParser.END_TAG && p.name == "item") inItem = false
        // Blank titles are skipped so the ticker shows no empty separators.
        else if (p.eventType == XmlPullParser.START_TAG && p.name == "title" && inItem) {
            p.nextText().trim().takeIf { it.isNotEmpty() }?.let(titles::add)
        }
    }
    return titles
}

/** Fetches the feed and returns its titles; any failure gives an empty list. */
private fun fetchTitles(url: String): List<String> = runCatching {
    client.newCall(Request.Builder().url(url).build()).execute().use { r ->
        rssTitles(r.body?.string().orEmpty())
    }
}.getOrDefault(emptyList())

/** Haber bandı: RSS beslemesinin başlıkları, yoksa sabit metin, tek satırda kayar. */
@Composable
fun NewsTicker(rssUrl: String?, rssText: String?, modifier: Modifier = Modifier) {
    // Keyed on the URL, so a new feed address starts empty and is fetched again.
    var titles by remember(rssUrl) { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(rssUrl) {
        if (rssUrl != null) titles = withContext(Dispatchers.IO) { fetchTitles(rssUrl) }
    }
    // Feed titles replace the fixed text once they arrive; a failed fetch leaves the text.
    val text = if (titles.isNotEmpty()) titles.joinToString("   •   ") else rssText.orEmpty()
    Box(modifier.clipToBounds(), contentAlignment = Alignment.CenterStart) {
        Text(
            text,
            Modifier.basicMarquee(iterations = Int.MAX_VALUE),
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
