package live.xproject.xplay.ui.sports

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.SportsDestination
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.stubs.ServerCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sports route behind the licence check, on the sports stand-in's fixtures and the panel's channels;
 *  a late day's answer and a failed channel list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SportsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aDayWithoutFixturesSaysSoAndAFixtureOfTodayPlaysAChannelThatCarriesIt() {
        StandIns.start()
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "sports") {
                composable("sports") { SportsDestination(it, nav) { nav.navigate("player") } }
                composable("player") { Text("player") }
            }
        }
        waitFor("Liverpool")
        // Three days on: the stand-in has no fixture there.
        val day = SimpleDateFormat("EEE d", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis() + 3 * 86_400_000L)
        rule.onNodeWithText(day).performClick()
        waitFor("No events today")
        // Today's answer comes after the day picked next: that day keeps its (empty) list.
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val late = ServerCalls.hold("sports", iso.format(System.currentTimeMillis()))
        rule.onNodeWithText("· LIVE", substring = true).performClick()
        rule.onNodeWithText(day).performClick()
        waitFor("No events today")
        late.countDown()
        assertTrue(runCatching { rule.waitUntil(3_000) { rule.onAllNodes(hasText("Liverpool")).fetchSemanticsNodes().isNotEmpty() } }.isFailure)

        // Back to today: Liverpool v Everton at 23:30 UTC, on "BT Sport 1", the panel's "BT Sport 1 FHD".
        rule.onNodeWithText("· LIVE", substring = true).performClick()
        waitFor("Liverpool")
        // The channel list fails the first time: the card says so, and opened again it finds them.
        ServerCalls.failOnce("liveStreams", "null")
        rule.onNodeWithText("Liverpool").performClick()
        waitFor("No channels found for this event")
        rule.onNodeWithText("Liverpool").performClick()
        rule.onNodeWithText("Liverpool").performClick()
        waitFor("BT Sport 1 FHD")
        rule.onNodeWithText("BT Sport 1 FHD").performClick()
        waitFor("player")
        assertEquals(202, Playback.current!!.streamId)
        assertEquals(ServiceLocator.xtream.liveUrl(202), Playback.current!!.url)
    }
}
