/*
 * Exposes one shared preferences DataStore named xplay_categories on any Context.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.categoryDataStore by preferencesDataStore(name = "xplay_categories")
