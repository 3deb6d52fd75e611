/*
 * Flips the external-player preference by writing the inverse of the current State value.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.State
import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun toggleExternalPlayer(appPrefs: AppPrefs, externalPlayer: State<Boolean>) {
    appPrefs.setExternalPlayer(!externalPlayer.value)
}
