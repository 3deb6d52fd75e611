/*
 * Declares the Preferences DataStore, stored under the name "xplay_locks", where LockStore keeps
 * its JSON lists of locked keys.
 */
@file:JvmName("LockStoreKt")

package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one shared instance per process, so every LockStore edits the same file.
 */
internal val Context.lockDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_locks")
