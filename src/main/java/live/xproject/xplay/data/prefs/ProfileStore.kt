package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Profiles live in their own DataStore file. */
private val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_profiles")
