/*
 * Saves a camera picture as the edited profile's avatar and puts the store's returned value into
 * the avatar state.
 */
package live.xproject.xplay.ui.profiles

import android.net.Uri
import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

// Kamera
private suspend fun saveCameraAvatar(
    store: ProfileStore,
    initial: Profile,
    uri: Uri,
    avatarState: MutableState<String>,
) {
    val dest = store.saveAvatar(initial.id, uri)
    // A null result leaves the current avatar unchanged.
    if (dest != null) avatarState.value = dest
}
