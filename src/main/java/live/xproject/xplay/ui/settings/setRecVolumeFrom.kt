/*
 * Stores the given key unchanged as the recording volume preference.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun setRecVolumeFrom(appPrefs: AppPrefs, key: String) {
    appPrefs.setRecVolume(key)
}
