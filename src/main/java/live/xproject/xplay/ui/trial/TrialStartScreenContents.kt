/*
 * Supplies row content for a contact button: one SemiBold Text tinted with the theme color
 * XBlueBright. It is wrapped once with composableLambdaInstance and stored as a function taking a
 * RowScope, a Composer and an Int.
 */
package live.xproject.xplay.ui.trial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import live.xproject.xplay.ui.theme.XBlueBright

internal object TrialStartScreenContents {

    internal var contactButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1508523496,
        false,
        @Composable { it: RowScope ->
            Text(
                text = "Contact us on Telegram",
                color = XBlueBright,
                fontWeight = FontWeight.SemiBold,
            )
        }
    ) as (RowScope, Composer, Int) -> Unit
}
