/*
 * Runs the player route in a NavHost next to a plain "home" destination and checks each way of
 * playing. With ExoPlayer the tests cover zapping, start over and back to live, then the picture
 * format and the episode queue; further tests cover the VLC engine's volume and HLS address, and
 * handing the stream to an outside app through a chooser. login resets the engine preferences and
 * fills Playback.channels before each test. openPlayer composes the host and then navigates to
 * "player", and exo finds the ExoPlayer in the screen's PlayerView and records every URL it is
 * given. The last test builds a PlayerListener by hand and feeds it PlaybackExceptions to check
 * when it retries, moves server, shows an error or hands over to VLC.
 */
package live.xproject.xplay.ui.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.PlayerRouteContent
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player route on the panel stand-in's streams (ExoPlayer, the VLC engine on the libVLC
 *  stand-in, the external player), and the player's failover rules. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set inside setContent, so it is only usable after openPlayer has composed the host.
     */
    private lateinit var nav: NavHostController
    private val xt get() = ServiceLocator.xtream

    @Before fun login() {
        StandIns.start()
        runBlocking {
            xt.login(StandIns.PANEL, "demo", "demo123").getOrThrow()
            // The preferences outlive a test: each starts from the app's own player.
            ServiceLocator.appPrefs.setPlayerEngine("exo")
            ServiceLocator.appPrefs.setExternalPlayer(false)
        }
        // Playback keeps its fields from one test to the next, so each test starts with this flag
        // cleared.
        Playback.lastErrorWasNetwork = false
        // Every live stream, with no category filter, becomes a ZapChannel; tvArchive == 1 becomes
        // the archive flag. The tests rely on channels[0] being stream 101 and channels[1] being
        // stream 102.
        Playback.channels = runBlocking { xt.liveStreams(null) }
            .map { ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1, it.categoryId) }
    }

    private fun openPlayer() {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("home") }
                composable("player") { PlayerRouteContent(this, it, nav) }
            }
        }
        // Navigating only after the first composition makes sure nav has been assigned;
        // waitForIdle then lets the player route compose.
        rule.runOnIdle { nav.navigate("player") }
        rule.waitForIdle()
    }

    /** The ExoPlayer of the screen, with the URLs it is given from now on. */
    private fun exo(seen: MutableList<String>): ExoPlayer {
        // Depth-first search from the given view for the first PlayerView, returning null when
        // none is found.
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return rule.runOnIdle {
            (find(rule.activity.window.decorView)!!.player as ExoPlayer).also { p ->
                seen += p.currentMediaItem!!.localConfiguration!!.uri.toString()
                p.addListener(object : Player.Listener {
                    override fun onMediaItemTransition(item: MediaItem?, reason: Int) { seen += item?.localConfiguration?.uri.toString() }
                })
            }
        }
    }

    /**
     * The check runs on the idle main thread, polled until it passes or 15 s go by.
     */
    private fun idleUntil(check: () -> Boolean) = rule.waitUntil(15_000) { rule.runOnIdle(check) }

    /**
     * The loop before the test sleeps one second at a time while the whole minutes since the
     * epoch, modulo 30, equal zero, meaning the first minute of a half hour.
     */
    @Test fun liveChannelZapsStartsOverAndComesBackToLive() {
        // Start over needs a minute of the programme on now (the stand-in's start on the half hour).
        while (System.currentTimeMillis() / 60_000 % 30 == 0L) Thread.sleep(1000)
        Playback.current = Playback.itemFor(Playback.channels[0])
        openPlayer()
        val seen = mutableListOf<String>()
        exo(seen)
        assertEquals(listOf(xt.liveUrl(101)), seen)
        // With 101 playing, onChannel(1) leads to 102; the !! fails the test if the screen has not
        // registered the key.
        rule.runOnIdle { PlayerKeys.onChannel!!(1) }
        rule.runOnIdle { assertEquals(xt.liveUrl(102), seen.last()) }
        // onLastChannel returns to the channel played before, giving three entries: 101, 102, 101.
        rule.runOnIdle { PlayerKeys.onLastChannel!!() }
        rule.runOnIdle { assertEquals(xt.liveUrl(101), seen.last()) }
        // The programme on now from its start (catch-up), then back to the channel live.
        rule.waitUntil(15_000) { rule.onAllNodesWithTextExists("Start over") }
        rule.onNodeWithText("Start over").performClick()
        // The fourth URL is the start-over stream.
        idleUntil { seen.size == 4 }
        // seen[3] is passed as the assertion message, so a failure prints the URL.
        assertTrue(seen[3], seen[3].startsWith("${StandIns.PANEL}/timeshift/demo/demo123/") && seen[3].endsWith("/101"))
        rule.onNodeWithText("Back to live").performClick()
        idleUntil { seen.size == 5 }
        assertEquals(xt.liveUrl(101), seen[4])
    }

    @Test fun movieSavesItsPictureFormatAndAnEpisodeQueuesTheNext() {
        Playback.current = PlayItem("Movie", xt.vodUrl(1001, "mp4"), false, contentType = "vod", contentId = 1001, ext = "mp4")
        openPlayer()
        val seen = mutableListOf<String>()
        exo(seen)
        assertEquals(listOf(xt.vodUrl(1001, "mp4")), seen)
        // A tap on "Fit" switches the format to Zoom, and the choice must already be stored as
        // "zoom" in the preferences.
        rule.onNodeWithText("Fit").performClick()
        rule.onNodeWithText("Zoom").assertExists()
        assertEquals("zoom", runBlocking { ServiceLocator.appPrefs.pictureFormatOnce(true) })

        // Episode ids are "2001101" to "2001103", built from "200110" and the episode number.
        val episodes = (1..3).map { n ->
            PlayItem("Harbour Lights - E$n", xt.seriesUrl("200110$n", "mp4"), false,
                contentType = "series", contentId = 2001, episodeId = "200110$n", ext = "mp4")
        }
        Playback.episodes = episodes
        Playback.current = episodes[0]
        // Popping and navigating again composes the route anew for episodes[0], so seen is cleared
        // and exo attaches to the new ExoPlayer.
        rule.runOnIdle { nav.popBackStack(); nav.navigate("player") }
        seen.clear()
        val p = exo(seen)
        assertEquals(listOf(xt.seriesUrl("2001101", "mp4")), seen)
        // The first episode plays to its end: the next one of the queue comes up.
        idleUntil { p.duration > 0 }
        rule.runOnIdle { p.seekTo(p.duration) }
        rule.waitUntil(15_000) { rule.onAllNodesWithTextExists("Harbour Lights - E2") }
        rule.onNodeWithText("Play").performClick()
        // Pressing Play must hand the second episode's URL to the same player.
        rule.runOnIdle { assertEquals(xt.seriesUrl("2001102", "mp4"), seen.last()) }
    }

    @Test fun vlcEngineRunsOnTheStandIn() {
        runBlocking { ServiceLocator.appPrefs.setPlayerEngine("vlc") }
        Playback.current = Playback.itemFor(Playback.channels[0])
        openPlayer()
        rule.onNodeWithText("VLC").assertExists()
        // The remote's volume key steps by 10 %.
        rule.runOnIdle { PlayerKeys.onVolume!!(-1) }
        // One step down from the starting volume must show 90%.
        rule.onNodeWithText("Volume 90%").assertExists()
        // The HLS rendition its recovery turns to is an address of its own, which the panel serves.
        val hls = xt.liveUrlHls(101)
        assertNotEquals(xt.liveUrl(101), hls)
        // The status is read before disconnecting, and the panel must answer the HLS address with
        // 200.
        assertEquals(200, (URL(hls).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } })
    }

    @Test fun externalPlayerGetsTheStreamThroughAChooser() {
        runBlocking { ServiceLocator.appPrefs.setExternalPlayer(true) }
        Playback.current = Playback.itemFor(Playback.channels[0])
        openPlayer()
        // The external-player setting makes the route start a chooser instead of playing;
        // Robolectric records that start so it can be read here.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs a newer API, so the deprecated one is used.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse(xt.liveUrl(101)), view.data)
        assertEquals("video/*", view.type)
        assertEquals(Playback.channels[0].name, view.getStringExtra("title"))
        // After the handoff the route returns to "home".
        rule.runOnIdle { assertEquals("home", nav.currentDestination?.route) }
    }

    @Test fun aServerMoveNeedsANetworkErrorOr401Or403AfterARetry() {
        val app = rule.activity
        val item = mutableStateOf(Playback.itemFor(Playback.channels[0]))
        val switching = mutableStateOf<PlayItem?>(null)
        val failure = mutableStateOf<String?>(null)
        // One-element arrays let the listener change these counters and the test read them back;
        // retries starts at 1.
        val retries = intArrayOf(1)
        val tried = booleanArrayOf(false)
        // Counts each time the listener hands the stream to VLC.
        var toVlc = 0
        val player = rule.runOnIdle { ExoPlayer.Builder(app).build() }
        // Most arguments are fresh state that the test never reads; only the values named above
        // are checked.
        val listener = PlayerListener(retries, app, mutableStateOf(false), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(null), xt, item, null, player, mutableStateOf(false), intArrayOf(0), mutableStateOf(null),
            mutableStateOf(null), app, switching, tried, { toVlc++ }, HashSet(), HashSet(), mutableStateOf(emptySet()),
            mutableStateOf(emptySet()), Any(), mutableStateOf(null), mutableStateOf(false), mutableIntStateOf(0), failure,
            longArrayOf(0), MainScope(), mutableStateOf(null))
        // Builds a bad-HTTP-status PlaybackException for the item's URL, with the given response
        // code inside.
        fun http(code: Int) = PlaybackException("http", HttpDataSource.InvalidResponseCodeException(code, null, null,
            emptyMap(), DataSpec(Uri.parse(item.value.url)), ByteArray(0)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        val network = PlaybackException("net", IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        val unreadable = PlaybackException("parse", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)
        rule.runOnIdle {
            // A connection failure counts as a network error and carries no HTTP status, so it
            // returns 0.
            assertTrue(isNetworkError(network) && httpStatus(network) == 0)
            assertEquals(403, httpStatus(http(403)))
            // 404: the server answered; the stream restarts in place.
            listener.onPlayerError(http(404))
            // After the 404, retries goes from 1 to 2 with no server move tried.
            assertEquals(2, retries[0]); assertFalse(tried[0])
            // 403 after a retry: the portal moves to another server, the failing stream's errors are ignored meanwhile.
            listener.onPlayerError(http(403))
            // A 403 with retries at 2 sets tried and puts the current item into switching.
            assertTrue(tried[0]); assertSame(item.value, switching.value)
            // Once tried, the move waits for steady playback; after the restarts a network error is shown...
            switching.value = null; retries[0] = 4
            listener.onPlayerError(network)
            assertEquals(app.getString(live.xproject.xplay.R.string.play_failed_network), failure.value)
            // ... and a stream ExoPlayer can't read goes to the VLC engine.
            listener.onPlayerError(unreadable)
            assertEquals(1, toVlc)
            // The player was built on the main thread and is released there.
            player.release()
        }
    }

    /**
     * Returns whether any node has exactly this text, without failing when none does.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
