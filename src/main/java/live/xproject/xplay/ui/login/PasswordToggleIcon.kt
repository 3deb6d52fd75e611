/*
 * Draws the password field's visibility icon, choosing the open or crossed-out glyph from a shared
 * mutable flag. The flag is only read here and changed elsewhere. Reading it during composition
 * makes the icon recompose each time the flag flips.
 */
package live.xproject.xplay.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Unit
import kotlin.jvm.functions.Function2
import live.xproject.xplay.ui.theme.XMuted

// Password visibility toggle icon.
internal class PasswordToggleIcon(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed equal 2 and the composer allows skipping, the earlier
        // output is kept and the icon is not redrawn.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(498789892, changed, -1, "live.xproject.xplay.ui.login.LoginScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LoginScreen.kt:297)")
            }
            // Visible true shows Visibility and false shows VisibilityOff, both tinted XMuted.
            // With a null contentDescription, accessibility services get no label for the icon.
            Icon(imageVector = if (passwordVisible.value) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff, contentDescription = null, tint = XMuted)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
