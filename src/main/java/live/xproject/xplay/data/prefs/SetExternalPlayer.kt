/*
 * Writes the given flag under AppPrefs.Keys.EXTERNAL, overwriting any earlier value held in these
 * preferences.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setExternalPlayer(value: Boolean) {
    set(AppPrefs.Keys.EXTERNAL, value)
}
