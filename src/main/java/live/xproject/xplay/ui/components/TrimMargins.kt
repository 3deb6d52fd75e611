/*
 * Coil transformation that, off the main thread, crops away a near-uniform or transparent border,
 * caps the longest side at keepPx, and then darkens semi-transparent near-white pixels. trim
 * samples a pixel grid to find the content box and passes a crop rectangle to bounded, which crops
 * and downscales in one draw. Every fallback in trim still goes through bounded, so the size cap
 * holds even when nothing is cropped. tone runs last, on a mutable copy.
 */
package live.xproject.xplay.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

/** Beyazımsı piksellerden düşülen ton miktarı. */
private const val TONE = 28

/**
 * 自动去边：识别图片四周与背景近乎同色的边框（黑边/白边/纯色条带）或透明边，裁成聚焦内容，
 * 并把输出最长边缩到 [keepPx] 以内。检测全程为按步长的有界采样。
 */
data class TrimMargins(val keepPx: Int) : Transformation {

    /**
     * Includes keepPx so that results for different size caps are cached separately.
     */
    override val cacheKey: String = "xplay.trim.3/$keepPx"

    /**
     * Runs on Dispatchers.Default because tone reads and writes every pixel and trim scans sampled
     * rows.
     */
    override suspend fun transform(input: Bitmap, size: Size): Bitmap = withContext(Dispatchers.Default) {
        /* Kapak genişliğinde kırpma yapılmaz, yalnızca ton uygulanır. */
        if (keepPx == CoverDecode.COVER_WIDTH) tone(input) else tone(trim(input))
    }

    private fun trim(input: Bitmap): Bitmap {
        val w = input.width
        val h = input.height
        // Images under 8 px on either side skip detection but are still capped by bounded.
        if (w < 8 || h < 8) return bounded(input, 0, 0, w, h)

        val corners = intArrayOf(
            input.getPixel(0, 0),
            input.getPixel(w - 1, 0),
            input.getPixel(0, h - 1),
            input.getPixel(w - 1, h - 1),
        )
        // 透明图保留透明；不透明且角落近乎同色时才裁。
        val transparentBg = corners.any { Color.alpha(it) < 40 }
        val bg = if (transparentBg) 0 else corners[0]
        // The top-left corner serves as the background colour, so a mismatch at any other corner
        // returns the uncropped image.
        if (!transparentBg && corners.any { !near(it, bg) }) {
            return bounded(input, 0, 0, w, h)
        }

        // Samples every step-th pixel of every step-th row; a 1024×768 image gives step 4, about
        // 256 samples along the longer side.
        val step = maxOf(1, maxOf(w, h) / 256)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        // Whole rows are read into one reused buffer even though only every step-th entry is
        // inspected.
        val row = IntArray(w)
        var y = 0
        while (y < h) {
            input.getPixels(row, 0, w, 0, y, w, 1)
            var x = 0
            while (x < w) {
                val p = row[x]
                // A pixel counts as content when its alpha is at least 40 and, for an opaque
                // background, some channel differs from bg by more than 28.
                if (Color.alpha(p) >= 40 && (transparentBg || !near(p, bg))) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                x += step
            }
            y += step
        }
        // maxX still at -1 means no sampled pixel was content, so the image is kept whole.
        if (maxX < 0) return bounded(input, 0, 0, w, h)

        // Widens the box by the unsampled gap so content between samples is not cut; with step 4,
        // minX 40 gives left 37.
        val pad = step - 1
        val left = maxOf(0, minX - pad)
        val top = maxOf(0, minY - pad)
        val right = minOf(w - 1, maxX + pad)
        val bottom = minOf(h - 1, maxY + pad)
        val cw = right - left + 1
        val ch = bottom - top + 1
        if (cw < 4 || ch < 4) return bounded(input, 0, 0, w, h)

        // Adds a margin of 6% of the longer box side, at least 1 px, clamped to the bitmap; a
        // 500×300 box gets 30 px per side. Right and bottom become exclusive here, as bounded
        // expects.
        val inset = maxOf(1, (maxOf(cw, ch) * 0.06f).roundToInt())
        return bounded(
            input,
            maxOf(0, left - inset),
            maxOf(0, top - inset),
            minOf(w, right + 1 + inset),
            minOf(h, bottom + 1 + inset),
        )
    }

    /* Bitmap üzerinde ton düşürme. Yalnızca yarı saydam beyazımsı (R≈G≈B) piksellere dokunur. */
    private fun tone(src: Bitmap): Bitmap {
        // If the copy fails, the source is returned untoned.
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
                // For example, alpha 128 with RGB 200,205,198 passes mono (spread 7, minimum 198)
                // and becomes 172,177,170.
                r = (r - TONE).coerceAtLeast(0)
                g = (g - TONE).coerceAtLeast(0)
                b = (b - TONE).coerceAtLeast(0)
                a[i] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        out.setPixels(a, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * Crops an exclusive right/bottom rectangle and scales it so the longer side is at most
     * keepPx, never enlarging; a 1000×600 crop with keepPx 512 gives scale 0.512 and a 512×307
     * bitmap.
     */
    private fun bounded(b: Bitmap, l: Int, t: Int, r: Int, btm: Int): Bitmap {
        val cw = r - l
        val ch = btm - t
        val maxSide = maxOf(cw, ch)
        val scale = minOf(1f, keepPx.toFloat() / maxSide)
        val tw = maxOf(1, (cw * scale).roundToInt())
        val th = maxOf(1, (ch * scale).roundToInt())
        // The input itself is returned only when the rectangle covers the full bitmap and no
        // downscaling is needed.
        if (l == 0 && t == 0 && r == b.width && btm == b.height && scale >= 1f) return b
        val out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        // Filtered drawing smooths the downscaled result.
        Canvas(out).drawBitmap(b, Rect(l, t, r, btm), Rect(0, 0, tw, th), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /**
     * Compares RGB only, ignoring alpha; each channel must be within 28.
     */
    private fun near(a: Int, b: Int): Boolean {
        val tol = 28
        return abs(Color.red(a) - Color.red(b)) <= tol &&
            abs(Color.green(a) - Color.green(b)) <= tol &&
            abs(Color.blue(a) - Color.blue(b)) <= tol
    }
}
