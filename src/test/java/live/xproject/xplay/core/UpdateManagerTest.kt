package live.xproject.xplay.core

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    // The update source: the release JSON and its APK.
    private var latest = "1.0.80"
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/update.php") { ex ->
            val body = """{"version_name":"$latest","url":"$base/xplay.apk","mandatory":false}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        createContext("/xplay.apk") { ex ->
            ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write(byteArrayOf(80, 75, 3, 4)) }
        }
        start()
    }
    private val base: String get() = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test fun newerReleaseIsDownloadedAndHandedToTheInstaller() = runBlocking {
        val info = UpdateManager.check(UpdateManager.currentName, "$base/api/update.php")!!
        assertTrue(info.updateAvailable && UpdateManager.isNewer(info))
        val app = RuntimeEnvironment.getApplication()
        UpdateManager.downloadAndInstall(app, info)
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("application/vnd.android.package-archive", sent.type)
        assertEquals("${app.packageName}.fileprovider", sent.data!!.authority)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(4, java.io.File(app.filesDir, sent.data!!.lastPathSegment!!).length())
    }

    @Test fun sameOrOlderVersionIsNotNewerAndAnUnreadableSourceGivesNull() = runBlocking {
        for (v in listOf(UpdateManager.currentName, "1.0.9", "0.9.99")) {
            latest = v
            val info = UpdateManager.check(UpdateManager.currentName, "$base/api/update.php")!!
            assertFalse(v, info.updateAvailable || UpdateManager.isNewer(info))
        }
        latest = "1.1"
        assertTrue(UpdateManager.isNewer(UpdateManager.check("1.0.75", "$base/api/update.php")!!))
        assertNull(UpdateManager.check(UpdateManager.currentName, "$base/missing"))
    }
}
