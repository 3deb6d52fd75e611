/*
 * Runs RecordingsRoute from the empty list through one recording. RecordingService.start only
 * queues an intent under Robolectric, so the test builds the service from that intent and starts
 * it by hand. It waits until the row shows "recording now" and the file has bytes, then destroys
 * the service. Once ServiceLocator.recordings marks the entry as stopped, the row must show its
 * size. The test then plays the recording from its file and deletes it, after which the file is
 * gone and the empty message returns.
 */
package live.xproject.xplay.ui.recordings

import android.app.Application
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.R
import live.xproject.xplay.RecordingsRoute
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A live recording from the panel is listed while it runs, then with its size; it plays from its file and is deleted. */
@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun login() {
        StandIns.start()
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
    }

    @Test fun recordingIsListedPlayedAndDeleted() {
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "recordings") {
                composable("recordings") { RecordingsRoute(nav) }
                composable("player") { Text("player") }
            }
        }
        rule.onNodeWithText(app.getString(R.string.recordings_empty)).assertExists()

        RecordingService.start(app, ServiceLocator.xtream.liveUrl(101), "Evening news", "UK: BBC News HD", 101)
        // create then startCommand is what actually runs the recording; flags 0 and start id 1.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The row's running marker is matched as a substring of the row text.
        val running = " · " + app.getString(R.string.recording_now)
        rule.waitUntil(30_000) { rule.onAllNodesWithText(running, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // single fails the test if there is anything other than exactly one recording.
        val path = runBlocking { ServiceLocator.recordings.current() }.single().path
        // Waiting for data before stopping makes sure the final size is above zero.
        rule.waitUntil(30_000) { File(path).length() > 0 }
        service.destroy()

        // Stopped: the entry holds the recording's final size.
        rule.waitUntil(30_000) { !runBlocking { ServiceLocator.recordings.current() }.single().recording }
        val size = runBlocking { ServiceLocator.recordings.current() }.single().sizeBytes
        // The row must contain the stored size as formatted by formatShortFileSize.
        rule.waitUntil(30_000) { rule.onAllNodesWithText(Formatter.formatShortFileSize(app, size), substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, rule.onAllNodesWithText(running, substring = true).fetchSemanticsNodes().size)

        rule.onNodeWithText("Evening news").performClick()
        rule.onNodeWithText("player").assertExists()
        // The recording plays from its local file, passed as a file URI.
        assertEquals(Uri.fromFile(File(path)).toString(), Playback.current!!.url)
        // Back to the list, on the UI thread, so the delete button is on screen.
        rule.runOnUiThread { nav.popBackStack() }

        // Assumes the list has a single delete button, for the one recording.
        rule.onNodeWithContentDescription(app.getString(R.string.delete)).performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText(app.getString(R.string.recordings_empty)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(File(path).exists())
    }
}
