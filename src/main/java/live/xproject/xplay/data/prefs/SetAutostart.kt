/*
 * Writes the given flag under AppPrefs.Keys.AUTOSTART, overwriting any earlier value held in these
 * preferences.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutostart(value: Boolean) {
    set(AppPrefs.Keys.AUTOSTART, value)
}
