/*
 * Flips the stored player engine between vlc and exo, and any value other than vlc becomes vlc.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.State

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun togglePlayerEngine(prefs: AppPrefs, playerEngine: State<String>) {
    val next = if (playerEngine.value == "vlc") {
        "exo"
    } else {
        "vlc"
    }
    prefs.setPlayerEngine(next)
}
