/*
 * Deletes a profile by passing only its id to the store.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

private suspend fun deleteProfile(store: ProfileStore, profile: Profile) {
    store.delete(profile.id)
}
