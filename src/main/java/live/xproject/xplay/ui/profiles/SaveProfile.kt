/*
 * As a suspend function, it must be called from a coroutine or another suspend function.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

/**
 * Upserts [profile] into [store].
 */
internal suspend fun saveProfile(
    store: ProfileStore,
    profile: Profile,
) {
    store.upsert(profile)
}
