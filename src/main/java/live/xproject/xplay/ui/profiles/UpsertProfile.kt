/*
 * Hands the whole profile to the store's upsert and suspends until it returns.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

private suspend fun upsertProfile(store: ProfileStore, profile: Profile) {
    store.upsert(profile)
}
