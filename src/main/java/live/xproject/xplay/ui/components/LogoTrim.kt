package live.xproject.xplay.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Pikselin dolu sayılacağı alfa eşiği. */
private const val ALPHA_MIN = 40

/* Kenar kırpma oranı (%6). */
private const val MARGIN = 0.06f

/* Logo satırının varsayılan genişliği (px); istek boyutu genişlik * 8 / 5. */
const val LOGO_ROW_PX = 160

/** Beyazımsı piksellerden düşülen ton miktarı. */
private const val TONE = 28

/** Logo için Coil modelini döndürür: kenarları kırpan ImageRequest; boş ya da null URL ise olduğu gibi. */
@Composable
fun rememberLogoModel(url: String?, widthPx: Int = LOGO_ROW_PX): Any? {
    val ctx = LocalContext.current
    // The request is rebuilt only when url or widthPx changes. The requested size is widthPx * 8 /
    // 5, e.g. 160 gives 256 px.
    return remember(url, widthPx) {
        if (url.isNullOrBlank()) url
        else ImageRequest.Builder(ctx)
            .data(url)
            .size(widthPx * 8 / 5)
            .transformations(TrimMargins(widthPx))
            .build()
    }
}

/** Logonun saydam kenarlarını kırpıp beyazımsı pikselleri tonlayan Coil Transformation. */
private class TrimMargins(private val displayWidth: Int) : Transformation {
    /**
     * The width is part of the key because the result depends on it. The cover width is only
     * toned, while other widths are also cropped.
     */
    override val cacheKey: String get() = "trim-v2-$displayWidth"
    /**
     * The pixel loops run on Dispatchers.Default, off the main thread.
     */
    override suspend fun transform(input: Bitmap, size: Size): Bitmap = withContext(Dispatchers.Default) {
        /* Kapak genişliğinde kırpma yapılmaz, yalnızca ton uygulanır. */
        if (displayWidth == CoverDecode.COVER_WIDTH) return@withContext tone(input)
        val w = input.width
        val h = input.height
        // Bitmaps with either side of two pixels or less are returned as they are, without tone.
        if (w <= 2 || h <= 2) return@withContext input
        val px = IntArray(w * h)
        input.getPixels(px, 0, w, 0, 0, w, h)

        fun alpha(x: Int, y: Int) = px[y * w + x] ushr 24
        val thr = ALPHA_MIN
        // Only the outer 6% is scanned for empty edges, and at least one pixel. E.g. w = 200 gives
        // mx = 12.
        val mx = (w * MARGIN).toInt().coerceAtLeast(1)
        val my = (h * MARGIN).toInt().coerceAtLeast(1)

        fun hasRow(y: Int) = (0 until w).any { alpha(it, y) > thr }
        fun hasCol(x: Int) = (0 until h).any { alpha(x, it) > thr }

        // Returns one row above the first filled row inside the margin. If no row there is filled,
        // it returns 0 and nothing is cut.
        fun topCut(): Int {
            var row = 0
            while (row < my && !hasRow(row)) row++
            return if (row < my) (row - 1).coerceAtLeast(0) else 0
        }
        fun leftCut(): Int {
            var col = 0
            while (col < mx && !hasCol(col)) col++
            return if (col < mx) (col - 1).coerceAtLeast(0) else 0
        }
        fun betweenRight(): Int {
            var col = leftCut()
            while (col < w - 1 && hasCol(col)) col++
            return col
        }
        fun betweenBottom(): Int {
            var row = topCut()
            while (row < h - 1 && hasRow(row)) row++
            return row
        }
        val top = topCut()
        val left = leftCut()
        val right = betweenRight()
        val raw = betweenBottom()
        val margin = (kotlin.math.round(h * MARGIN)).toInt()
        val bottom = (raw - margin).coerceAtLeast(top + 1)
        val cw = (right - left).coerceAtLeast(1)
        // E.g. h = 100, margin = 6, top = 2, raw = 80 gives bottom = 74 and ch = 78, covering rows
        // 2 to 79.
        val ch = (bottom - top + margin).coerceAtLeast(1)
        val cleared = Bitmap.createBitmap(input, left, top, cw, ch)
        tone(cleared)
    }

    /* Bitmap üzerinde ton düşürme. Yalnızca yarı saydam beyazımsı (R≈G≈B) piksellere dokunur. */
    private fun tone(src: Bitmap): Bitmap {
        // Works on a mutable ARGB_8888 copy. If the copy fails, the source comes back untoned.
        val out = src.copy(Bitmap.Config.ARGB_8888, true) ?: return src
        val w = out.width
        val h = out.height
        val a = IntArray(w * h)
        fun mono(r: Int, g: Int, b: Int) =
            maxOf(r, g, b) - minOf(r, g, b) < 22 && minOf(r, g, b) > 150
        out.getPixels(a, 0, w, 0, 0, w, h)
        for (i in a.indices) {
            val p = a[i]
            val alpha = (p ushr 24) and 0xFF
            if (alpha == 0) continue
            var r = (p shr 16) and 0xFF
            var g = (p shr 8) and 0xFF
            var b = p and 0xFF
            /* Renkli içeriğe dokunulmaz. */
            if (alpha < 250 && mono(r, g, b)) {
                // E.g. (200, 205, 210) at alpha 128 becomes (172, 177, 182) with alpha kept.
                // Pixels with alpha 0 or at least 250 are never changed.
                r = (r - TONE).coerceAtLeast(0)
                g = (g - TONE).coerceAtLeast(0)
                b = (b - TONE).coerceAtLeast(0)
                a[i] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        out.setPixels(a, 0, w, 0, 0, w, h)
        return out
    }
}
