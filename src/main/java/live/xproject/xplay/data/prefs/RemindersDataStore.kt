/*
 * Provides the Preferences DataStore that holds reminders, saved under the name xplay_reminders.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * RemindersStore keeps the whole reminder list here as one JSON string under a single key.
 */
internal val Context.remindersDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_reminders")
