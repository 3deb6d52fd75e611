/*
 * Fills a lazy grid with one avatar cell per profile and then a final add cell. Tapping a profile
 * that has a PIN opens PIN entry for it. Tapping a profile without a PIN makes it active through
 * the store. The edit action hands the profile to the editor state.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

private fun buildProfilesGrid(
    profilesState: State<List<Profile>>,
    activeState: State<Profile?>,
    expiryState: State<Map<String, Long>>,
    scope: CoroutineScope,
    store: ProfileStore,
    onAdd: () -> Unit,
    pinTargetState: MutableState<Profile?>,
    pinEntryState: MutableState<String>,
    editorState: MutableState<Profile?>,
    gScope: LazyGridScope,
): Unit {
    // Profile ids serve as item keys, so they must be unique in the list, because the lazy grid
    // rejects duplicate keys.
    gScope.items(profilesState.value, key = { it.id }) { p ->
        ProfileAvatar(
            p = p,
            onClick = {
                scope.launch {
                    if (p.pin.isNotEmpty()) {
                        pinTargetState.value = p
                        // Emptying the entry here clears any digits left from an earlier PIN
                        // attempt.
                        pinEntryState.value = ""
                    } else store.setActive(p.id)
                }
            },
            onEdit = { editorState.value = p }
        )
    }
    gScope.item { AddAvatar(onAdd) }
}
