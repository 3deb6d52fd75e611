/*
 * Saves the chosen refresh interval, in hours, to the app preferences.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun applyRefreshHours(prefs: AppPrefs, hours: Int) {
    prefs.setRefreshHours(hours)
}
