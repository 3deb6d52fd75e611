/*
 * Stores the given PIN as the master PIN and marks it enabled.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun setMasterPin(
    profileStore: ProfileStore,
    pin: String,
) {
    profileStore.setMasterPin(pin, true)
}
