/*
 * Writes the given flag under AppPrefs.Keys.ADULT, overwriting any earlier value held in these
 * preferences.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAdultAllowed(value: Boolean) {
    set(AppPrefs.Keys.ADULT, value)
}
