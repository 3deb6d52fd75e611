/*
 * Renders the editor's save button, which builds an updated profile from the current field states
 * on each click and passes it to onSave.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.prefs.Profile

/**
 * Przycisk zapisu edytora profilu: pusta nazwa jest ignorowana,
 * PIN jest czyszczony w trybie dziecięcym.
 */
private class ProfileEditorDialogContent(
    private val onSave: (Profile) -> Unit,
    private val initial: Profile,
    private val nameState: MutableState<String>,
    private val colorState: MutableState<Long>,
    private val kidsState: MutableState<Boolean>,
    private val pinState: MutableState<String>,
    private val avatarState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (!nameState.value.isBlank()) onSave(
                    initial.copy(
                        name = nameState.value.trim(),
                        color = colorState.value,
                        isKids = kidsState.value,
                        pin = if (kidsState.value) "" else pinState.value,
                        avatar = avatarState.value,
                    )
                )
            }
        ) { Text("Zapisz") }
    }
}
