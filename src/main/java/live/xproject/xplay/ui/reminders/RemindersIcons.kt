/*
 * Holds two composable icon lambdas, each created once with the object, that callers invoke as
 * content.
 */
package live.xproject.xplay.ui.reminders

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import live.xproject.xplay.ui.theme.XMuted

object RemindersIcons {
    val back =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = "Back",
                tint = Color.White,
            )
        }
    /**
     * Sized to 20 dp and given the muted theme tint, unlike back, which keeps Icon's default size
     * with a white tint.
     */
    val cancel =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = "Cancel",
                modifier = Modifier.size(20.dp),
                tint = XMuted,
            )
        }
}
