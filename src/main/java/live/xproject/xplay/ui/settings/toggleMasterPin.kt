/*
 * Decides what toggling the master PIN does: it asks for a new PIN, asks to confirm turning it
 * off, or turns it off directly.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.MutableState

import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun toggleMasterPin(
    profileStore: ProfileStore,
    showSetPin: MutableState<Boolean>,
    showPinOff: MutableState<Boolean>,
) {
    // The master PIN cannot be changed from a kids profile.
    if (profileStore.isActiveKids()) return
    val enabled = profileStore.isMasterPinEnabled()
    val pin = profileStore.currentMasterPin()
    // When the PIN is enabled but blank, the else branch turns it off without any prompt.
    when {
        !enabled -> showSetPin.value = true
        pin.isNotBlank() -> showPinOff.value = true
        else -> profileStore.setMasterPin("", false)
    }
}
