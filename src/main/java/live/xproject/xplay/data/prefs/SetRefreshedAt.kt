/*
 * Stores the Long under AppPrefs.Keys.REFRESHAT, replacing any earlier value, with no check that
 * it increases.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setRefreshedAt(value: Long) {
    set(AppPrefs.Keys.REFRESHAT, value)
}
