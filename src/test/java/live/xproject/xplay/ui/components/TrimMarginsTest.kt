/*
 * Runs TrimMargins on Robolectric bitmaps through the same transform call an image loader would
 * make, each image a 40x40 block on a plain background. Two targets are compared: at LOGO_ROW_PX
 * the edges are cut and the long side capped, while at CoverDecode.COVER_WIDTH the size stays and
 * only some colours change.
 */
package live.xproject.xplay.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import coil.size.Size
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrimMarginsTest {
    /**
     * The block covers x 30..69 and y 20..59, so its top-left pixel is (30, 20).
     */
    private fun bitmap(w: Int, h: Int, bg: Int, block: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(bg)
        for (x in 30 until 70) for (y in 20 until 60) setPixel(x, y, block)
    }
    /**
     * transform is a suspend function: runBlocking runs it to completion on the test thread, and
     * Size.ORIGINAL passes no target size.
     */
    private fun trim(keepPx: Int, b: Bitmap) = runBlocking { TrimMargins(keepPx).transform(b, Size.ORIGINAL) }

    @Test fun logoEdgesAreCutToTheContentPlusSixPercentAndTheLongSideCapped() {
        // A 40x40 block inside transparent or uniform edges keeps round(40 * 0.06) = 2 px around it.
        for (bg in listOf(Color.TRANSPARENT, Color.BLACK)) {
            val out = trim(LOGO_ROW_PX, bitmap(100, 100, bg, Color.RED))
            assertEquals(44, out.width); assertEquals(44, out.height)
        }
        // Corners that disagree mean no border: nothing is cut, only the long side is capped.
        val wide = bitmap(400, 200, Color.BLACK, Color.RED).apply { setPixel(399, 199, Color.WHITE) }
        val out = trim(LOGO_ROW_PX, wide)
        // 400x200 comes out 160x80, the 2:1 ratio kept, so at LOGO_ROW_PX the long side ends at
        // 160 here.
        assertEquals(160, out.width); assertEquals(80, out.height)
    }

    @Test fun coverWidthIsOnlyTonedAndOnlyHalfTransparentWhitishPixelsDarken() {
        val src = bitmap(100, 100, Color.TRANSPARENT, Color.argb(128, 200, 205, 210)).apply {
            setPixel(31, 21, Color.WHITE); setPixel(32, 22, Color.argb(128, 200, 40, 40))
        }
        val out = trim(CoverDecode.COVER_WIDTH, src)
        assertEquals(100, out.width); assertEquals(100, out.height)
        // The half-transparent whitish block pixel (200, 205, 210) comes out 28 lower in each
        // channel with its alpha kept, while the opaque white pixel and the half-transparent red
        // one stay as they were.
        assertEquals(Color.argb(128, 172, 177, 182), out.getPixel(30, 20))
        assertEquals(Color.WHITE, out.getPixel(31, 21))
        assertEquals(Color.argb(128, 200, 40, 40), out.getPixel(32, 22))
    }
}
