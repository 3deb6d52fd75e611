/*
 * Keeps one login session in a preferences DataStore and exposes it as a flow. sessionFlow
 * rebuilds a Session from the stored keys on every change. save writes the credentials, timezone
 * and home, saveServers writes the server list on its own, and clear removes all keys.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The session lives in its own DataStore file. */
private val Context.dataStore by preferencesDataStore(name = "xplay_session")

class SessionStore(private val context: Context) {

    data class Session(
        val portal: String,
        val username: String,
        val password: String,
        val timezone: String = "",
        val home: String = "",
        // Whole portal list, newline-joined in one key.
        val servers: List<String> = emptyList(),
    )

    private object Keys {
        val PORTAL = stringPreferencesKey("portal")
        val USERNAME = stringPreferencesKey("username")
        val PASSWORD = stringPreferencesKey("password")
        val TIMEZONE = stringPreferencesKey("timezone")
        val HOME = stringPreferencesKey("home_portal")
        val SERVERS = stringPreferencesKey("servers")
    }

    // Emits null unless portal, username and password are all non-blank. Servers are split on
    // newlines with blank entries dropped, so "a\n\nb" reads as [a, b] and a missing key gives an
    // empty list.
    val sessionFlow: Flow<Session?> = context.dataStore.data.map { p ->
        val portal = p[Keys.PORTAL]
        val u = p[Keys.USERNAME]
        val pw = p[Keys.PASSWORD]
        if (portal.isNullOrBlank() || u.isNullOrBlank() || pw.isNullOrBlank()) null
        else Session(portal, u, pw, p[Keys.TIMEZONE].orEmpty(), p[Keys.HOME].orEmpty(),
            p[Keys.SERVERS].orEmpty().split('\n').filter { it.isNotBlank() })
    }

    suspend fun current(): Session? = sessionFlow.first()

    // home defaults to portal. The servers key is not touched here, so a saved list survives a new
    // login until clear runs.
    suspend fun save(portal: String, username: String, password: String, timezone: String = "", home: String = portal) {
        context.dataStore.edit {
            it[Keys.PORTAL] = portal
            it[Keys.USERNAME] = username
            it[Keys.PASSWORD] = password
            it[Keys.TIMEZONE] = timezone
            it[Keys.HOME] = home
        }
    }

    // An empty list is stored as an empty string, which reads back as an empty list.
    suspend fun saveServers(urls: List<String>) {
        context.dataStore.edit { it[Keys.SERVERS] = urls.joinToString("\n") }
    }

    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}
