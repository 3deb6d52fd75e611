package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

/** Profile-grid cell: selecting enters the profile, the edit action marks it as being edited. */
internal class ProfileGridItem(
    private val masterEnabled: State<Boolean>,
    private val masterPin: State<String>,
    private val coroutineScope: CoroutineScope,
    private val store: ProfileStore,
    private val onEnter: () -> Unit,
    private val profiles: State<List<Profile>>,
    private val pinFor: MutableState<Profile?>,
    private val editing: MutableState<Profile?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is past the end of profiles, so the grid's item count must come from the
        // same list.
        val p = profiles.value[index]
        // Keyed on the State holders rather than their values, so the callback is rebuilt only
        // when a holder, the store, onEnter or the profile changes.
        val onSelect =
            remember(
                masterEnabled,
                masterPin,
                coroutineScope,
                store,
                onEnter,
                p,
            ) { { selectProfile(masterEnabled, masterPin, pinFor, coroutineScope, store, onEnter, p) } }
        // Keyed on the profile only; the editing holder is fixed per item instance.
        val onEdit = remember(p) { { editing.value = p } }
        ProfileAvatar(p = p, onClick = onSelect, onEdit = onEdit)
    }
}

// As ProfilesScreen's onSelect: a PIN-locked profile (its own PIN, or the master PIN when on)
// asks for the PIN first; any other is entered at once, the parental lock re-armed.
private fun selectProfile(
    masterEnabled: State<Boolean>,
    masterPin: State<String>,
    pinFor: MutableState<Profile?>,
    scope: CoroutineScope,
    store: ProfileStore,
    onEnter: () -> Unit,
    p: Profile,
) {
    if (!p.isKids && (p.pin.isNotEmpty() || (masterEnabled.value && masterPin.value.isNotEmpty()))) {
        pinFor.value = p
    } else {
        ParentalLock.relock()
        scope.launch { store.setActive(p.id); onEnter() }
    }
}
