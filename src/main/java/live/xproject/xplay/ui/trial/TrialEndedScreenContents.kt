/*
 * Holds three pieces of Compose content as function values, each created when the object is first
 * used by wrapping a composable lambda with composableLambdaInstance under a fixed integer key.
 * Two take an AnimatedVisibilityScope, so they match content slots that supply that scope. The
 * third takes a RowScope, which suits a button's row content. Each lambda ignores its scope
 * argument and only emits one styled Text, and none of them shares state with the others.
 */
package live.xproject.xplay.ui.trial

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TrialEndedScreenContents {

    /**
     * Green success notice with 8dp above it. The cast exposes the wrapped lambda as a plain
     * function of scope, Composer and the Int change flags.
     */
    internal var copiedNotice: (AnimatedVisibilityScope, Composer, Int) -> Unit = composableLambdaInstance(
        469532671,
        false,
        @Composable { it: AnimatedVisibilityScope ->
            Text(
                text = "Copied. Now paste it to us on Telegram.",
                fontSize = 12.sp,
                color = Color(0xFF19C37D),
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    ) as (AnimatedVisibilityScope, Composer, Int) -> Unit

    internal var subscribeButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -109576270,
        false,
        @Composable { it: RowScope ->
            Text(
                text = "Subscribe on Telegram",
                fontWeight = FontWeight.Bold,
            )
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Amber notice, centered so that a long two-clause message wraps evenly, with a slightly
     * larger 10dp top gap than the copied notice.
     */
    internal var notActiveNotice: (AnimatedVisibilityScope, Composer, Int) -> Unit = composableLambdaInstance(
        726352246,
        false,
        @Composable { it: AnimatedVisibilityScope ->
            Text(
                text = "Not active yet. Please wait until we confirm, then tap again.",
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                color = Color(0xFFFFB020),
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    ) as (AnimatedVisibilityScope, Composer, Int) -> Unit
}
