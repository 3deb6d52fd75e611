package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** DataStore de las grabaciones de directo. */
internal val Context.recordingDataStore by preferencesDataStore(name = "xplay_recordings")
