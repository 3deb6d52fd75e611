/*
 * Runs the app's ServiceLocator services against the local servers that StandIns.start launches.
 * The licence check answers not allowed, and the remote config lists two portals. A known 8-digit
 * code resolves to an account, while an unknown one gives null. A pairing URL survives the round
 * trip through the QR image the server draws.
 */
package live.xproject.xplay.data.repository

import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.core.Pairing
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.StandIns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The maker's services as the app's own classes reach them (on the stand-ins). */
@RunWith(RobolectricTestRunner::class)
class MakerServicesTest {
    /**
     * JUnit builds a fresh instance for each test, so this runs before each one. It must finish
     * before any service call.
     */
    init { StandIns.start() }

    @Test fun licenceRefusedConfigLoadedAndCodesResolved() = runBlocking {
        assertFalse(ServiceLocator.license.check()!!.allowed)
        // The remote config, not the fallback (which has one portal).
        assertEquals(listOf("Main", "Backup"), ServiceLocator.config.load().portals.map { it.name })
        val code = ServiceLocator.config.resolveCode("48151623")!!
        assertEquals("demo", code.username)
        assertNull(ServiceLocator.config.resolveCode("11111111"))
    }

    @Test fun thePairingQrCodeDecodesToThePairingPage() {
        val code = Pairing.newCode()!!
        // The address the login screen's pairing dialog shows its QR code from.
        val url = "https://pair.example/api/qr.php?d=" + Uri.encode(Pairing.pairUrl(code))
        // The PNG is fetched over plain OkHttp, and the body is read in full inside use so the
        // response is closed.
        val png = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        // getPixels copies the ARGB pixels row by row into a flat array of width times height, the
        // layout RGBLuminanceSource expects.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // HybridBinarizer thresholds the luminance into black and white before QRCodeReader
        // decodes the text.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals(Pairing.pairUrl(code), text)
    }
}
