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
 * Per-account, per-section ("live" / "vod" / "series") preferences for categories:
 *  - the set of **hidden** category ids, and
 *  - the **pinned** ("shortcuts") category order.
 *
 * Both lists live in DataStore as JSON strings so order is preserved; the scope key embeds the
 * active account id so two accounts keep separate hidden/pinned sets.
 */
class CategoryPrefs(
    private val context: Context,
    /** Returns the stable id of the active account. */
    private val accountKey: () -> String = { "" },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val listSer = ListSerializer(String.serializer())

    // A blank account id maps to "default", and only the first 24 characters form the scope, so
    // two account ids that share those 24 characters share one hidden/pinned set.
    private fun scope(): String = accountKey().takeIf { it.isNotBlank() }?.take(24) ?: "default"
    private fun hiddenKey(kind: String) = stringPreferencesKey("hidden_${scope()}_$kind")
    private fun pinnedKey(kind: String) = stringPreferencesKey("pinned_${scope()}_$kind")

    // Missing, blank or unparseable JSON yields an empty list instead of throwing, so a corrupt
    // value never fails the data flow or an edit; it just reads as nothing stored.
    private fun decode(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList() else runCatching { json.decodeFromString(listSer, raw) }.getOrDefault(emptyList())

    private fun encode(v: List<String>) = runCatching { json.encodeToString(listSer, v) }.getOrDefault("[]")

    fun hidden(kind: String): Flow<Set<String>> =
        context.categoryDataStore.data.map { decode(it[hiddenKey(kind)]).toSet() }

    /** Pinned ids in user-defined order. */
    fun pinned(kind: String): Flow<List<String>> =
        context.categoryDataStore.data.map { decode(it[pinnedKey(kind)]) }

    /** One-shot helpers for places that don't keep a collector alive. */
    suspend fun hiddenOnce(kind: String): Set<String> = hidden(kind).first()
    suspend fun pinnedOnce(kind: String): List<String> = pinned(kind).first()

    /** Toggle a category's hidden state. */
    suspend fun toggleHidden(kind: String, id: String) {
        context.categoryDataStore.edit {
            val cur = decode(it[hiddenKey(kind)]).toMutableList()
            // remove() returns false when the id is absent, which is the cue to add it.
            if (!cur.remove(id)) cur.add(id)
            it[hiddenKey(kind)] = encode(cur)
        }
    }

    /**
     * Toggle pinned state. Pinning a category clears its hidden flag (a shortcut should be
     * visible by definition).
     */
    suspend fun togglePinned(kind: String, id: String) {
        context.categoryDataStore.edit {
            val pinned = decode(it[pinnedKey(kind)]).toMutableList()
            if (pinned.remove(id)) {
                // Was pinned; nothing else changes.
            } else {
                pinned.add(id)
                // Also clear any hidden flag — a shortcut must be visible.
                val hidden = decode(it[hiddenKey(kind)]).toMutableList()
                // Both keys change in this one edit, so observers never see a pinned id that is
                // still hidden.
                if (hidden.remove(id)) it[hiddenKey(kind)] = encode(hidden)
            }
            it[pinnedKey(kind)] = encode(pinned)
        }
    }

    /**
     * Swap a pinned category with the one `delta` slots away in the shortcut order.
     * No-op if the id isn't pinned or the target slot is out of range.
     */
    suspend fun movePinned(kind: String, id: String, delta: Int) {
        context.categoryDataStore.edit {
            val pinned = decode(it[pinnedKey(kind)]).toMutableList()
            val i = pinned.indexOf(id)
            val j = i + delta
            // For pinned [a, b, c], moving c by +1 gives index 3 and does nothing; moving it by -1
            // gives [a, c, b].
            if (i < 0 || j !in pinned.indices) return@edit
            val tmp = pinned[j]
            pinned[j] = pinned[i]
            pinned[i] = tmp
            it[pinnedKey(kind)] = encode(pinned)
        }
    }

    /** Wipe hidden + pinned for the given section. */
    suspend fun reset(kind: String) {
        context.categoryDataStore.edit {
            // Both keys are written as an empty list rather than removed.
            it[hiddenKey(kind)] = "[]"
            it[pinnedKey(kind)] = "[]"
        }
    }

    companion object {
        const val LIVE = "live"
        const val VOD = "vod"
        const val SERIES = "series"
    }
}
