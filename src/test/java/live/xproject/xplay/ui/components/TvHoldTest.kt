/*
 * Builds two stacked focusable boxes, the first wrapped in tvHoldKeys with no-op handlers. It
 * focuses that box and sends a repeated D-pad down press. The test passes only if tvHoldKeys lets
 * the direction key through, so that Compose's focus search moves on to the box below.
 */
package live.xproject.xplay.ui.components

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote's OK-and-hold on a focused item leaves the D-pad's directions to focus, held or not. */
@RunWith(RobolectricTestRunner::class)
class TvHoldTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aHeldDirectionKeyMovesFocusOn() {
        rule.setContent {
            Column {
                // Both handlers do nothing, so the test looks only at how the modifier treats a
                // direction key.
                Box(Modifier.size(40.dp).testTag("held").tvHoldKeys({}, {}).focusable())
                Box(Modifier.size(40.dp).testTag("next").focusable())
            }
        }
        val held = rule.onNodeWithTag("held")
        // Key presses go to the focused node, so the held box must have focus before the press is
        // sent.
        held.performSemanticsAction(SemanticsActions.RequestFocus)
        // A repeat of the down key, as a held key sends it.
        held.performKeyPress(KeyEvent(android.view.KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_DOWN, 1)))
        // The Column stacks the boxes vertically, so moving down from "held" can only land on
        // "next".
        rule.onNodeWithTag("next").assertIsFocused()
    }
}
