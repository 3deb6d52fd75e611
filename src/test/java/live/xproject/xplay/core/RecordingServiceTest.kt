package live.xproject.xplay.core

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.service.PartWriter
import live.xproject.xplay.service.RecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecordingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun aLiveStreamIsRecordedIntoTheListWhileTheServiceRuns() = runBlocking {
        ServiceLocator.init(app)
        val bytes = ByteArray(300_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/live/u/p/42") { ex ->
                ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            RecordingService.start(app, "http://127.0.0.1:${server.address.port}/live/u/p/42", "Final", "Sports 1", 42)
            Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            assertEquals(42, RecordingController.activeStreamId.value)
            // The stream ends after its bytes, and with it the recording.
            val until = System.currentTimeMillis() + 10_000
            while (RecordingController.activeStreamId.value != null && System.currentTimeMillis() < until) Thread.sleep(50)
            val rec = ServiceLocator.recordings.current().single { it.channel == "Sports 1" }
            assertEquals("Final" to "Sports 1", rec.title to rec.channel)
            assertFalse(rec.recording)
            assertEquals(bytes.size.toLong(), rec.sizeBytes)
            assertEquals(bytes.size.toLong(), File(rec.path).length())
        } finally {
            server.stop(0)
        }
    }

    @Test fun aFullPartRotatesIntoTheNextListedPart() = runBlocking {
        val store = RecordingStore(app)
        val w = PartWriter(store, app.filesDir, "part", "Show", "Ch", limit = 100)
        w.begin()
        w.write(ByteArray(90), 90)
        w.write(ByteArray(20), 20)
        w.close()
        store.finish(w.id, w.bytes)
        val parts = store.current().filter { it.id.startsWith("part") }.sortedBy { it.id }
        assertEquals(listOf("part" to 90L, "part_2" to 20L), parts.map { it.id to it.sizeBytes })
        assertEquals("Show (2)", parts[1].title)
    }
}
