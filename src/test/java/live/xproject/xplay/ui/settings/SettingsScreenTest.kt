package live.xproject.xplay.ui.settings

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.appPrefsStore
import live.xproject.xplay.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Settings tab as HomeScreen shows it, logged in to the panel stand-in (the licence check is
 * left behind: the session is opened through the app's own login). Each kind of setting is changed
 * on screen and read back where the app reads it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val main = Handler(Looper.getMainLooper())
    private val prefs get() = ServiceLocator.appPrefs
    private val profiles get() = ServiceLocator.profiles

    @Before fun logIn() = runBlocking {
        StandIns.start()
        ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow()
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "home") {
                // The test's effect dispatcher resumes the logout off the main thread: navigate on the main one.
                composable("home") { SettingsScreen({}, {}, {}, {}, {}, {}, { main.post { nav.navigate("login") } }) }
                composable("login") { Text("login route") }
            }
        }
    }

    // DataStore files outlive each test's app dir: what a test stored is wiped after it.
    @After fun wipe() = runBlocking {
        RuntimeEnvironment.getApplication().appPrefsStore.edit { it.clear() }
        profiles.setMasterPin("", false)
        ServiceLocator.xtream.logout()
    }

    private fun <T> Flow<T>.settles(expected: T) = rule.waitUntil(5_000) { runBlocking { first() } == expected }
    private fun shows(text: String, count: Int = 1, timeout: Long = 5_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size == count }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    // Digit by digit, as typed: the dialogs act on the fourth.
    private fun typePin(pin: String) = (1..pin.length).forEach {
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction(), true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement(pin.take(it))
    }

    @Test fun accountSwitchesAndChoicesReachThePrefs() {
        // Account info from the panel's user_info.
        shows("Active", timeout = 10_000)
        rule.onNodeWithText("demo").assertExists()
        rule.onNodeWithText(" / 2", substring = true).assertExists()
        tap("Live preview in the channel list")
        prefs.livePreview.settles(!prefs.previewDefault)
        tap("12h")
        prefs.refreshHours.settles(12)
        tap("Player engine")
        prefs.playerEngine.settles("vlc")
        shows("VLC")
        // Text size, which XPlayTheme scales the app's fonts by.
        tap("Text size")
        rule.waitUntil(5_000) { runBlocking { prefs.textScale.first() } > 1.05f }
        // Subtitles cycle off, English: the row's "Off" beside the refresh chip's.
        tap("Subtitles")
        shows("Off", 2)
        tap("Subtitles")
        prefs.subtitleLang.settles("en")
        shows("English")
    }

    @Test fun masterPinGuardsAdultContentAndRefusesAWrongEntry() {
        tap("Require master PIN")
        typePin("1234")
        typePin("1234")
        profiles.masterPinEnabled.settles(true)
        profiles.masterPin.settles("1234")
        rule.waitUntil(5_000) { rule.onAllNodes(hasParent(hasText("Require master PIN")) and isOn()).fetchSemanticsNodes().size == 1 }
        // With the PIN on, adult content asks for it; a wrong one is refused.
        tap("Show adult content")
        typePin("9999")
        rule.onNodeWithText("Wrong PIN").assertExists()
        assertEquals(false, runBlocking { prefs.adultAllowed.first() })
        typePin("1234")
        prefs.adultAllowed.settles(true)
        // Turning the PIN off takes the current one.
        tap("Require master PIN")
        typePin("1234")
        profiles.masterPinEnabled.settles(false)
    }

    @Test fun logOutEndsTheSessionAndGoesToLogin() {
        tap("Log out")
        shows("login route")
        assertEquals("", ServiceLocator.xtream.currentUsername)
    }
}
