/*
 * Stores the language string under AppPrefs.Keys.SUBLANG exactly as given, with no check on its
 * format.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSubtitleLang(value: String) {
    set(AppPrefs.Keys.SUBLANG, value)
}
