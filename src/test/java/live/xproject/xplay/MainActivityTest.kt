package live.xproject.xplay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.time.Duration
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.PlayerKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the real MainActivity under the real Application, the licence stand-in refusing. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { StandIns.start() }

    @Test fun theIntroGoesOnToThePaywallAndAHomePressIsTicked() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val paywall = activity.getString(R.string.paywall_activate)
        settle(activity) { paywall in it }
        // A home press delivered to the running activity: a new tick; with no home on the stack the
        // paywall stays.
        val before = Launcher.homePresses.value
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_FROM_HOME, true))
        assertTrue(Launcher.homePresses.value > before)
        settle(activity) { paywall in it }
    }

    @Test fun remoteKeysReachThePlayersHandlers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val got = mutableListOf<String>()
        fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        PlayerKeys.onDigit = { got += "digit $it" }
        PlayerKeys.onChannel = { got += "channel $it" }
        PlayerKeys.onVolume = { got += "volume $it" }
        PlayerKeys.onSeek = { got += "seek $it" }
        PlayerKeys.onShowControls = { got += "controls" }
        key(KeyEvent.KEYCODE_7)
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        PlayerKeys.watching = true
        PlayerKeys.isLive = true
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_LEFT)
        PlayerKeys.isLive = false
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // No channel bar: OK falls back to the controls.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerKeys.watching = false
        PlayerKeys.onDigit = null
        // Not watching and no digit handler: the default handling.
        assertEquals(false, key(KeyEvent.KEYCODE_5))
        assertEquals(listOf("digit 7", "channel -1", "channel 1", "volume -1", "volume 1", "seek 1", "controls"), got)
    }

    companion object {
        /** Runs the main looper on, as the device's clock would, until [done] holds for the screen's text. */
        fun settle(activity: Activity, done: (List<String>) -> Boolean): List<String> {
            val end = System.currentTimeMillis() + 60_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val seen = texts(activity)
                if (done(seen)) return seen
                check(System.currentTimeMillis() < end) { "on screen: $seen" }
                Thread.sleep(20)
            }
        }

        /** The text on screen, read from the Compose view's semantics as a screen reader reads it. */
        fun texts(activity: Activity): List<String> {
            fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                n.children.forEach(::walk)
            }
            root(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::walk)
            return out
        }
    }
}
