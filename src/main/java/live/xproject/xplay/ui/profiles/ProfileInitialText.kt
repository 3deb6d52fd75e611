/*
 * Shows the profile name's first letter in bold white and recomputes it whenever the name state
 * changes.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Inicjał nazwy profilu, "?" gdy nazwa jest pusta.
private class ProfileInitialText(private val nameState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Trimming comes before take(1), so " ola" gives "O", and a name of only spaces trims to
        // empty and falls through to the placeholder.
        val initial = nameState.value.trim().take(1).uppercase()
        Text(
            text = initial.ifBlank { "?" },
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}
