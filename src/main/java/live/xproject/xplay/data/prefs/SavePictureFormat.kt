package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

// Stores the newest film or live picture format, if one is known.
fun MutablePreferences.savePictureFormat(film: Boolean, prefs: AppPrefs) {
    // A null newest value skips the write, keeping the previously stored format.
    if (film) {
        prefs.newestFilm?.let { set(AppPrefs.Keys.PICFILM, it) }
    } else {
        prefs.newestLive?.let { set(AppPrefs.Keys.PICLIVE, it) }
    }
}
