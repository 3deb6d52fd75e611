package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Store dei blocchi. DataStore chiave-valore (stringhe).
 *
 * Due "kind": CHANNEL (canali live), CAT_LIVE (categorie live). Ogni kind ha un set JSON
 * di chiavi bloccate.
 *
 * **Scoping per account:** ogni set è separato per **account** (primi 24 caratteri di
 * `accountKey()`). Se l'utente cambia account, i lock dell'account precedente non si
 * applicano. Se `accountKey()` è vuoto, il lock ricade su uno scope fisso `"default"`.
 *
 * Chiave DataStore: `locked_<scope>_<kind>`.
 *
 * Lo scope è letto al momento di ogni chiamata (no stato interno): così il cambio account
 * non richiede svuotamento manuale, e i lock vecchi restano switchando indietro a
 * quell'account.
 */
class LockStore(
    private val context: Context,
    private val accountKey: () -> String = { "" },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val listSer = ListSerializer(String.serializer())

    companion object {
        const val CHANNEL = "channel"
        const val CAT_LIVE = "cat_live"
    }

    // Blank keys fall back to "default"; keys sharing their first 24 characters share one lock
    // set.
    private fun scope(): String =
        accountKey().takeIf { it.isNotBlank() }?.take(24) ?: "default"

    // Read on every call, so each flow emission uses the account current at that moment; an
    // account change alone triggers no emission.
    internal fun key(kind: String) = stringPreferencesKey("locked_${scope()}_$kind")

    // Null, blank or unparsable values all read as no locks, and the next write replaces them.
    internal fun decode(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList()
        else runCatching { json.decodeFromString(listSer, raw) }.getOrDefault(emptyList())

    private fun encode(v: List<String>): String = runCatching { json.encodeToString(listSer, v) }.getOrDefault("[]")

    /** Flow set chiavi bloccate per [kind] nello scope account corrente. */
    fun locked(kind: String): Flow<Set<String>> =
        context.lockDataStore.data.map { prefs -> decode(prefs[key(kind)]).toSet() }

    suspend fun lockedOnce(kind: String): Set<String> = locked(kind).first()

    suspend fun setLocked(kind: String, id: String, locked: Boolean) {
        // edit runs the read-modify-write atomically, so concurrent toggles are not lost.
        context.lockDataStore.edit { prefs ->
            val list = decode(prefs[key(kind)]).toMutableList()
            // Adding a duplicate or removing an absent id reports no change, so nothing is
            // written.
            val changed = if (locked) { if (id in list) false else list.add(id) }
            else list.remove(id)
            if (changed) prefs[key(kind)] = encode(list)
        }
    }

    // ---- API tipizzate nell'account corrente ----
    val lockedLiveCategories: Flow<Set<String>> = locked(CAT_LIVE)

    suspend fun isChannelLocked(streamId: Int): Boolean = streamId.toString() in lockedOnce(CHANNEL)
    // Entries that are not integers are dropped rather than failing.
    val lockedChannels: Flow<Set<Int>> = locked(CHANNEL).map { set -> set.mapNotNull { it.toIntOrNull() }.toSet() }
    suspend fun lockedChannelsOnce(): Set<Int> = lockedChannels.first()
    suspend fun setChannelLocked(streamId: Int, locked: Boolean) = setLocked(CHANNEL, streamId.toString(), locked)
    suspend fun lockedLiveCategoriesOnce(): Set<String> = lockedOnce(CAT_LIVE)
    suspend fun setLiveCategoryLocked(categoryId: String, locked: Boolean) = setLocked(CAT_LIVE, categoryId, locked)

}
