/*
 * Checks recording from start to finish and the splitting of recordings into parts. The first test
 * logs in and starts RecordingService for the first live channel. It waits until RecordingStore
 * lists a non-empty file, then stops and destroys the service and expects a finished entry whose
 * size matches the file. The second test drives PartWriter directly with a 100-byte limit.
 */
package live.xproject.xplay.core

import java.io.File
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.service.PartWriter
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    /**
     * Polls every 50 ms until done holds or ms milliseconds pass. It never fails by itself, so the
     * assertions after it catch a timeout.
     */
    private fun waitFor(ms: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    @Test fun aPanelChannelIsRecordedFromStartToStopAndListed() = runBlocking {
        StandIns.start()
        ServiceLocator.init(app)
        val repo = ServiceLocator.xtream
        assertTrue(repo.login(StandIns.PANEL, "demo", "demo123").isSuccess)
        val ch = repo.liveStreams().first()
        RecordingService.start(app, repo.liveUrl(ch.streamId), "Evening show", ch.name, ch.streamId)
        // start() only sends the intent. The service is built from the captured intent and then
        // created and started by hand, since Robolectric runs no service on its own.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals(ch.streamId, RecordingController.activeStreamId.value)
        val recs = ServiceLocator.recordings
        waitFor(10_000) { runBlocking { recs.current().any { it.channel == ch.name && File(it.path).length() > 0 } } }
        RecordingService.stop(app)
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The active stream id may clear some time after destroy, so the test waits for it.
        waitFor(5_000) { RecordingController.activeStreamId.value == null }
        val rec = recs.current().single { it.channel == ch.name }
        assertEquals("Evening show", rec.title)
        assertFalse(rec.recording)
        assertTrue(rec.sizeBytes > 0)
        assertEquals(rec.sizeBytes, File(rec.path).length())
    }

    @Test fun aFullPartRotatesIntoTheNextListedPart() = runBlocking {
        val store = RecordingStore(app)
        val w = PartWriter(store, app.filesDir, "part", "Show", "Ch", limit = 100)
        w.begin()
        // These 90 bytes fit under the limit of 100. The next 20 would bring the total to 110, so
        // they go into a second part, which the store lists as part_2 titled "Show (2)".
        w.write(ByteArray(90), 90)
        w.write(ByteArray(20), 20)
        w.close()
        // finish is called once, with the writer's current id and byte count; both parts must then
        // be listed with their sizes.
        store.finish(w.id, w.bytes)
        val parts = store.current().filter { it.id.startsWith("part") }.sortedBy { it.id }
        assertEquals(listOf("part" to 90L, "part_2" to 20L), parts.map { it.id to it.sizeBytes })
        assertEquals("Show (2)", parts[1].title)
    }
}
