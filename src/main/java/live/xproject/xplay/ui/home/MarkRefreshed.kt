/*
 * Stores the current wall-clock time in milliseconds as the last refresh moment.
 */
package live.xproject.xplay.ui.home

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun markRefreshed(prefs: AppPrefs) {
    prefs.setRefreshedAt(System.currentTimeMillis())
}
