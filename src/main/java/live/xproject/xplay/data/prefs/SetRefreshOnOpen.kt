/*
 * Writes the given flag under AppPrefs.Keys.REFRESHOPEN, overwriting any earlier value held in
 * these preferences.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setRefreshOnOpen(value: Boolean) {
    set(AppPrefs.Keys.REFRESHOPEN, value)
}
