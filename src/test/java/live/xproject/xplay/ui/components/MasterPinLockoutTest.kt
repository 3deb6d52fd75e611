package live.xproject.xplay.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MasterPinLockoutTest {
    @get:Rule val compose = createComposeRule()

    // The throttle is process-wide: the lockout must not reach the next test's PIN dialog.
    @After fun clearThrottle() { PinThrottle.wrong = 0; PinThrottle.until = 0L }

    @Test fun fiveWrongPinsLockTheDialogForThirtySeconds() {
        var opened = 0
        compose.mainClock.autoAdvance = false
        compose.setContent { MasterPinDialog("Master PIN", "OK", { it == "1234" }, {}, { opened++ }) }
        val field = compose.onNode(hasSetTextAction())
        // Four digits submit at once; the fifth wrong PIN starts the lockout.
        repeat(5) { field.performTextInput("0000") }
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Try again in 30 s", substring = true).assertExists()
        // Even the right PIN is refused while the lockout runs.
        field.performTextInput("1234")
        assertEquals(0, opened)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Try again", substring = true).assertDoesNotExist()
        "1234".forEach { field.performTextInput(it.toString()) }
        assertEquals(1, opened)
    }
}
