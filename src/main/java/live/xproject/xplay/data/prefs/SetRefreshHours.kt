/*
 * Stores the hour count under AppPrefs.Keys.REFRESHH, and zero or negative counts pass through
 * unchecked.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setRefreshHours(value: Int) {
    set(AppPrefs.Keys.REFRESHH, value)
}
