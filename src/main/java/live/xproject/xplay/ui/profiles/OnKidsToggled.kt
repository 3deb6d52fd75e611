/*
 * Builds the kids switch handler, which stores the new value and, only when kids mode is turned
 * on, empties the other text state.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

private fun onKidsToggled(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    store: ProfileStore,
    profile: Profile,
    otherState: MutableState<String>,
): (Boolean) -> Unit = { checked: Boolean ->
    state.value = checked
    if (checked) otherState.value = ""
}
