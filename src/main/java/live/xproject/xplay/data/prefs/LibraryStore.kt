package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; two instances on one file throw.
 */
internal val Context.libraryDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_library")
