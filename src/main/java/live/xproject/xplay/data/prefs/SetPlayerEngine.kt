/*
 * Stores the engine string unchanged under AppPrefs.Keys.ENGINE, since no check against known
 * engines happens here.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPlayerEngine(value: String) {
    set(AppPrefs.Keys.ENGINE, value)
}
