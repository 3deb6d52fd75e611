/*
 * Writes the captured float into the given MutablePreferences under TEXTSCALE, replacing any
 * earlier value.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class TextScaleEdit(
    private val v: Float,
) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[AppPrefs.Keys.TEXTSCALE] = v
    }
}
