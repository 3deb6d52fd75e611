package live.xproject.xplay.ui.downloads

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import live.xproject.xplay.DownloadsRoute
import live.xproject.xplay.R
import live.xproject.xplay.core.DownloadUtil
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.service.XPlayDownloadService
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A movie downloaded from the panel is listed once whole and plays offline; removing it empties the list. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun login() {
        StandIns.start()
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
        // The device is online: downloads wait for a validated network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The shadowed ConnectivityManager reports these capabilities for the active network, with
        // VALIDATED added.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    /** The list polls the download index every second: the test clock moves on while waiting. */
    private fun shown(text: String) = rule.waitUntil(30_000) {
        // waitUntil runs this block again and again until it returns true or 30 s of real time
        // have passed.
        rule.mainClock.advanceTimeBy(1000)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun movieDownloadIsListedPlayedOfflineAndRemoved() {
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "downloads") {
                composable("downloads") { DownloadsRoute(nav) }
                composable("player") { Text("player") }
            }
        }
        rule.onNodeWithText(app.getString(R.string.downloads_empty)).assertExists()

        val url = ServiceLocator.xtream.vodUrl(1001, "mp4")
        Downloads.add(app, url, Downloads.Meta("The Long Road", ext = "mp4", contentId = 1001))
        // Robolectric does not run started services by itself: the service intent the shadow
        // recorded after Downloads.add is passed to a built service through create and
        // onStartCommand, with start id 1.
        val service = Robolectric.buildService(XPlayDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shown(app.getString(R.string.downloaded))
        val clip = File("stubs/data/clip.mp4").length()
        // The download is indexed under "vod:" followed by the content id given in Meta.
        assertEquals(clip, DownloadUtil.downloadManager(app).downloadIndex.getDownload("vod:1001")!!.bytesDownloaded)

        rule.onNodeWithText("The Long Road").performClick()
        rule.onNodeWithText("player").assertExists()
        // Opening the listed movie must point Playback at the same URL that was downloaded,
        // flagged as offline.
        assertEquals(url, Playback.current!!.url)
        assertTrue(Playback.current!!.offline)
        // Navigation has to run on the UI thread; popping the back stack returns to the list so
        // its delete button can be reached.
        rule.runOnUiThread { nav.popBackStack() }

        rule.onNodeWithContentDescription(app.getString(R.string.delete)).performClick()
        // The delete sends the service another intent, which is handed to the instance already
        // created, with start id 2, so the removal runs.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shown(app.getString(R.string.downloads_empty))
    }
}
