/*
 * Writes the captured hex string into the given MutablePreferences under THEME, replacing any
 * earlier value.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class ThemeAccentEdit(
    private val hex: String,
) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[AppPrefs.Keys.THEME] = hex
    }
}
