package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Saved accounts live in their own DataStore file. */
internal val Context.accountsDataStore by preferencesDataStore(name = "xplay_accounts")

/** Accounts signed in on this device, one JSON list, so the user can switch between them. */
class AccountsStore(private val context: Context) {

    private val KEY = stringPreferencesKey("accounts")
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(SavedAccount.serializer())

    /** Saved accounts in the order they were first added. */
    val accounts: Flow<List<SavedAccount>> = context.accountsDataStore.data.map { decode(it[KEY]) }

    /** Adds [account], or replaces the saved one with the same key (a new password, say). */
    suspend fun upsert(account: SavedAccount) = edit { list ->
        val i = list.indexOfFirst { it.key == account.key }
        if (i >= 0) list.toMutableList().also { it[i] = account } else list + account
    }

    suspend fun remove(key: String) = edit { list -> list.filter { it.key != key } }

    private suspend fun edit(change: (List<SavedAccount>) -> List<SavedAccount>) {
        context.accountsDataStore.edit { it[KEY] = json.encodeToString(ser, change(decode(it[KEY]))) }
    }

    // A missing or undecodable value reads as no accounts, so the next write replaces it.
    private fun decode(s: String?): List<SavedAccount> =
        runCatching { json.decodeFromString(ser, s ?: "[]") }.getOrDefault(emptyList())
}
