/*
 * Writes the given on flag straight into the external-player preference.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun applyExternalPlayer(appPrefs: AppPrefs, on: Boolean) {
    appPrefs.setExternalPlayer(on)
}
