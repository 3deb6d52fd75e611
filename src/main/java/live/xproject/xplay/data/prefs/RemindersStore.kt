package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists scheduled reminders. */
class RemindersStore(private val context: Context) {

    private val KEY = stringPreferencesKey("reminders")
    private val json = Json { ignoreUnknownKeys = true }

    /** Reminders still in the future, ordered by fire time. */
    val reminders: Flow<List<ScheduledReminder>> = context.remindersDataStore.data.map { prefs ->
        decode(prefs[KEY]).filter { it.atMillis > System.currentTimeMillis() }.sortedBy { it.atMillis }
    }

    /**
     * Drops any stored entry with the same id before appending, so adding it again replaces it.
     */
    suspend fun add(r: ScheduledReminder) = save { list -> list.filter { it.id != r.id } + r }

    suspend fun set(id: Int, channel: String, programme: String, atMillis: Long) =
        add(ScheduledReminder(id, channel, programme, atMillis))

    suspend fun remove(id: Int) = save { list -> list.filter { it.id != id } }

    /**
     * A missing or undecodable value reads as an empty list, so the next save overwrites it.
     */
    private fun decode(s: String?): List<ScheduledReminder> =
        runCatching { json.decodeFromString(ListSerializer(ScheduledReminder.serializer()), s ?: "[]") }.getOrDefault(emptyList())

    /**
     * The change reads the stored list inside the edit, so concurrent changes each apply. It
     * includes past reminders too; only the flow filters them out.
     */
    private suspend fun save(change: (List<ScheduledReminder>) -> List<ScheduledReminder>) {
        context.remindersDataStore.edit { it[KEY] = json.encodeToString(ListSerializer(ScheduledReminder.serializer()), change(decode(it[KEY]))) }
    }
}
