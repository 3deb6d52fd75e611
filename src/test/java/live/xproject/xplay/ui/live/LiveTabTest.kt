package live.xproject.xplay.ui.live

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withContext
import live.xproject.xplay.CatchupComposable
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.appPrefsStore
import live.xproject.xplay.data.prefs.libraryDataStore
import live.xproject.xplay.data.prefs.lockDataStore
import live.xproject.xplay.stubs.ServerCalls
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.components.LockPromptHost
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.player.Playback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Live tab behind the licence check: the real app (XPlayApp, ServiceLocator) logged in to the
 * panel stand-in, the tab in a NavHost with the app's catch-up destination and the PIN prompt
 * host, and a stub player route.
 */
@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    // The screens' coroutines resume on the main thread, as on the app's dispatcher (the rule's default
    // resumes them on whichever thread ends a wait, where a toast fails).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val repo get() = ServiceLocator.xtream

    @Before fun login() = runBlocking {
        StandIns.start()
        assertTrue(repo.login(StandIns.PANEL, "demo", "demo123").isSuccess)
        ServiceLocator.appPrefs.setLivePreview(false)
    }

    private fun show() {
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {
                    LiveScreen({ nav.navigate("player") }, { id, name -> nav.navigate(Routes.catchup(id, name)) }, {}, {})
                }
                composable("player") { Text("player") }
                composable(
                    "catchup/{streamId}/{channel}",
                    listOf(navArgument("streamId") { type = NavType.IntType }, navArgument("channel") { type = NavType.StringType }),
                ) { CatchupComposable(nav)(this, it) }
            }
            LockPromptHost()
        }
    }

    @After fun wipe() = runBlocking {
        val ctx = rule.activity.applicationContext
        listOf(ctx.libraryDataStore, ctx.lockDataStore, ctx.appPrefsStore).forEach { it.edit { p -> p.clear() } }
        ServiceLocator.recent.clear()
        ServiceLocator.profiles.setMasterPin("", false)
        ParentalLock.relock()
        Playback.current = null
        repo.logout()
    }

    private fun str(id: Int) = rule.activity.getString(id)
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun categoriesChannelsNowOnFavouriteAndPlay() {
        show()
        // The first category's channels come with what is on now (the short EPG's first title).
        val now = runBlocking { withContext(Dispatchers.IO) { decodeBase64(repo.shortEpg(101).first().title) } }
        waitText("UK: BBC News HD")
        waitText(now)
        rule.onNodeWithText(str(R.string.catchup)).assertExists()
        rule.onNodeWithText("Sports").performClick()
        waitText("BT Sport 1 FHD")
        rule.onAllNodesWithContentDescription(str(R.string.chmenu_fav_add))[0].performClick()
        // The write is queued on the test's dispatcher: wait as its clock moves on.
        rule.waitUntil(10_000) { runBlocking { ServiceLocator.library.favorites.first() }.isNotEmpty() }
        val favs = runBlocking { ServiceLocator.library.favorites.first() }
        assertEquals(201, favs.single { it.type == "live" }.id)
        // A tap plays the channel: the player route opens with the channel's URL, and the channel
        // joins the recently watched.
        rule.onNodeWithText("BT Sport 1 FHD").performClick()
        waitText("player")
        assertEquals(repo.liveUrl(202), Playback.current?.url)
        assertEquals(202, runBlocking { ServiceLocator.recent.channelsOnce() }.first().streamId)
    }

    @Test fun aLateOrFailedCategoryAnswerLeavesTheLaterChoice() {
        lateinit var vm: LiveViewModel
        rule.setContent { vm = viewModel(); LiveScreen({}, { _, _ -> }, {}, {}, vm) }
        waitText("UK: BBC News HD")
        val sports = ServerCalls.hold("liveStreams", "2")
        ServerCalls.failOnce("liveStreams", "3")
        rule.onNodeWithText("Sports").performClick()
        rule.onNodeWithText("Entertainment").performClick()
        waitText(str(R.string.error_live))
        rule.onNodeWithText("Kids").performClick()
        waitText("Cartoon Time")
        assertNull(vm.state.value.error)
        // The Sports answer comes last: Kids keeps its channels.
        sports.countDown()
        val late = runCatching { rule.waitUntil(3_000) { rule.onAllNodesWithText("BT Sport 1 FHD").fetchSemanticsNodes().isNotEmpty() } }
        assertTrue(late.isFailure)
        rule.onNodeWithText("Cartoon Time").assertExists()
    }

    @Test fun lockingAChannelTakesTheMasterPin() {
        runBlocking { ServiceLocator.profiles.setMasterPin("1234", true) }
        show()
        waitText("World News 24")
        rule.onNodeWithText("World News 24").performTouchInput { longClick() }
        rule.onNodeWithText(str(R.string.chmenu_lock)).performClick()
        val pin = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        pin.performTextInput("0000")
        waitText(str(R.string.wrong_pin))
        assertTrue(runBlocking { ServiceLocator.locks.lockedChannelsOnce() }.isEmpty())
        pin.performTextInput("1234")
        rule.waitUntil(10_000) { runBlocking { ServiceLocator.locks.lockedChannelsOnce() } == setOf(102) }
        // Locked again, a tap on the channel asks the PIN instead of playing.
        ParentalLock.relock()
        rule.onNodeWithText("World News 24").performClick()
        waitText(str(R.string.lock_prompt_body))
        assertEquals(null, Playback.current)
    }

    @Test fun catchUpListsThePastProgrammesAndPlaysOne() {
        show()
        waitText("UK: BBC News HD")
        // The Catch-up category holds the channels with an archive; a tap opens the channel's
        // past programmes.
        rule.onNodeWithText(str(R.string.catchup)).performClick()
        waitText("Movie Classics")
        rule.onNodeWithText("UK: BBC News HD").performClick()
        waitText(str(R.string.catchup_hint))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Newsnight").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Newsnight")[0].performClick()
        waitText("player")
        assertTrue(Playback.current!!.url.startsWith("${StandIns.PANEL}/timeshift/demo/demo123/60/"))
    }

    @Config(qualifiers = "w960dp-h600dp")   // room for the preview and the row's buttons
    @Test fun recordingOnAOneConnectionLinePausesThePreviewFirst() {
        // The trial line allows one connection: the preview has to let go of it for the recording.
        runBlocking { assertTrue(repo.login(StandIns.PANEL, "trial", "trial123").isSuccess); ServiceLocator.appPrefs.setLivePreview(true) }
        show()
        waitText(str(R.string.preview_hint))
        waitText("World News 24")
        // On a phone with the preview on, a tap previews the channel (playing is the row's button).
        val row = rule.onNode(hasText("World News 24") and hasClickAction())
        row.performClick()
        waitText(str(R.string.preview_open))
        row.performTouchInput { longClick() }
        rule.onNodeWithText(str(R.string.chmenu_record)).performClick()
        waitText(str(R.string.chmenu_record_preview_paused))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(repo.liveUrl(102), started.getStringExtra("url"))
        assertEquals(102, started.getIntExtra("stream_id", 0))
    }
}
