/*
 * Stores the Float under AppPrefs.Keys.SUBSCALE without clamping, so any value, NaN included, is
 * kept.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSubScale(value: Float) {
    set(AppPrefs.Keys.SUBSCALE, value)
}
