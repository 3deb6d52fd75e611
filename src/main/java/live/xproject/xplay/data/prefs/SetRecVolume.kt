/*
 * Stores the volume string as is under AppPrefs.Keys.RECVOL, with no parsing or range check.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setRecVolume(value: String) {
    set(AppPrefs.Keys.RECVOL, value)
}
