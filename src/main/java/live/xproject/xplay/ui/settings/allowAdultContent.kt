/*
 * Enables adult content by storing true through the app preferences.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun allowAdultContent(appPrefs: AppPrefs) {
    appPrefs.setAdultAllowed(true)
}
