/*
 * Draws the add-avatar grid cell; clicking it sets the shared adding flag to true.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Trailing cell: switches into adding a new profile. */
internal class AddAvatarItem(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Remembered without keys, so it keeps the first instance's adding state across
        // recompositions.
        val onAdd = remember { { adding.value = true } }
        AddAvatar(onAdd)
    }
}
