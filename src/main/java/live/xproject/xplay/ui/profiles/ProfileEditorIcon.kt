/*
 * Draws a white 28 dp icon from a drawable resource id for the profile editor.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private class ProfileEditorIcon(private val res: Int) {
    @Composable
    operator fun invoke() {
        // With a null content description, screen readers do not announce this icon.
        Icon(
            painterResource(res),
            null,
            Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
