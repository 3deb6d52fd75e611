package live.xproject.xplay.ui.guide

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.GuideRoute
import live.xproject.xplay.MainActivity
import live.xproject.xplay.R
import live.xproject.xplay.RemindersRoute
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.ServerCalls
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.live.decodeBase64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The guide's long press sets a reminder; the reminders list shows and cancels it; the alarm posts
 *  "starting now". The guide's categories: the last one chosen is the one shown. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GuideReminderTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun login() {
        StandIns.start()
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
    }

    @Test fun reminderFromGuideIsListedFiresAndCancels() {
        // EPG start timestamps are in seconds, so the current time is brought to seconds too.
        val now = System.currentTimeMillis() / 1000
        // The first returned programme that starts after now, so the reminder lies in the future.
        val next = runBlocking { ServiceLocator.xtream.shortEpg(101) }.first { it.startTimestamp!!.toLong() > now }
        // EPG titles arrive Base64-encoded and the guide shows them decoded, so the decoded title
        // is what the test looks for.
        val title = decodeBase64(next.title)
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "guide") {
                composable("guide") { GuideRoute { nav.navigate("player") } }
                composable("reminders") { RemindersRoute(nav) }
                composable("player") { Text("player") }
            }
        }
        rule.waitUntil(30_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // A long press on the programme sets the reminder; the first match is used in case the
        // title appears more than once.
        rule.onAllNodesWithText(title)[0].performTouchInput { longClick() }
        rule.waitForIdle()

        rule.runOnUiThread { nav.navigate("reminders") }
        // The list row begins with the channel name and a separator; waiting for it covers the
        // list's loading.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("UK: BBC News HD · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).assertExists()

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() fails if the long press scheduled no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        // The alarm must trigger at the programme's start, in milliseconds.
        assertEquals(next.startTimestamp!!.toLong() * 1000, alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        // Idling the main looper runs the work the fired alarm queued, which includes posting the
        // notification.
        shadowOf(app.mainLooper).idle()
        val note = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Starting now: $title", note.extras.getString("android.title"))
        // The notification's tap intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)

        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("No reminders").fetchSemanticsNodes().isNotEmpty() }
        // Cancelling from the list must also remove the AlarmManager alarm.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun aLateOrFailedCategoryAnswerLeavesTheGuideOnTheLaterChoice() {
        fun seen(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        rule.setContent { NavHost(rememberNavController(), "guide") { composable("guide") { GuideRoute {} } } }
        rule.waitUntil(30_000) { seen("UK: BBC News HD") }
        // The latch keeps the answer to the liveStreams "2" request back until countDown is
        // called.
        val sports = ServerCalls.hold("liveStreams", "2")
        // The next liveStreams "3" request fails once, so choosing Entertainment shows the live
        // error.
        ServerCalls.failOnce("liveStreams", "3")
        rule.onNodeWithText("Sports").performClick()
        rule.onNodeWithText("Entertainment").performClick()
        rule.waitUntil(10_000) { seen(app.getString(R.string.error_live)) }
        rule.onNodeWithText("Kids").performClick()
        rule.waitUntil(10_000) { seen("Cartoon Time") }
        // The Sports answer comes last: the guide stays on Kids.
        sports.countDown()
        // runCatching turns waitUntil's timeout into a failure, which is the expected result: no
        // Sports channel may appear within 3 s of the late answer.
        assertTrue(runCatching { rule.waitUntil(3_000) { seen("BT Sport 1 FHD") } }.isFailure)
    }
}
