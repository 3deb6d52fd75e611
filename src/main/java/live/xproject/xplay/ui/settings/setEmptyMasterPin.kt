/*
 * Passes an empty string and false to the profile store's setMasterPin.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun setEmptyMasterPin(profileStore: ProfileStore) {
    profileStore.setMasterPin("", false)
}
