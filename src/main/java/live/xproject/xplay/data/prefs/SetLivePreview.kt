/*
 * Writes the given flag under AppPrefs.Keys.LIVEPREVIEW, overwriting any earlier value held in
 * these preferences.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLivePreview(value: Boolean) {
    set(AppPrefs.Keys.LIVEPREVIEW, value)
}
