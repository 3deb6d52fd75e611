/*
 * Shows the login error from a shared LoginState holder as a centered red caption, drawn as
 * content inside an animated visibility scope. Reading state.value during composition ties the
 * text to that state, so each new value recomposes it. When tracing is on, trace start and end
 * calls bracket the body.
 */
package live.xproject.xplay.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoginErrorText(private val state: State<LoginState>) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(-1748296589, changed, -1, "live.xproject.xplay.ui.login.LoginScreen.<anonymous>.<anonymous>.<anonymous> (LoginScreen.kt:313)")
        }
        // A null error becomes an empty string, so the Text and its 12 dp top padding still take
        // part in layout.
        Text(
            text = state.value.error ?: "",
            color = Color(0xFFFF6B6B),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
