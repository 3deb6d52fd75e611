package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import live.xproject.xplay.data.model.LiveStream

private val Context.recentDataStore by preferencesDataStore(name = "recent")

/**
 * Shared "recently watched" channel store, scoped to the active profile.
 * Stored as a JSON list under the active profile's key; kept to the most
 * recent [MAX] entries, newest first. It reads the active profile
 * reactively so channels are never mixed across profiles.
 */
class RecentStore(
    private val context: Context,
    private val activeProfileId: Flow<String>,
    /** Account scope used in the storage key (first 24 chars). "" = default scope. */
    private val accountKey: () -> String = { "" },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(RecentChannel.serializer())

    // A blank account key maps to "default"; otherwise at most 24 characters are used, giving keys
    // such as "recent_default_main".
    private fun scope() = accountKey().takeIf { it.isNotBlank() }?.take(24) ?: "default"

    private fun key(pid: String) = stringPreferencesKey("recent_${scope()}_$pid")

    /** Recently watched channels for the active profile, newest first. */
    val channels: Flow<List<RecentChannel>> =
        activeProfileId.combine(context.recentDataStore.data) { pid, p ->
            p[key(pid)].orEmpty().decode()
        }

    /** One-shot snapshot of the recents for the active profile. */
    suspend fun channelsOnce(): List<RecentChannel> {
        // If the profile flow throws, the "main" profile's list is used.
        val pid = runCatching { activeProfileId.first() }.getOrDefault("main")
        return context.recentDataStore.data.first()[key(pid)].orEmpty().decode()
    }

    /** Moves [ch] to the front of the active profile's recent list. */
    suspend fun record(ch: RecentChannel) {
        // Channels without a positive stream id are never recorded.
        if (ch.streamId <= 0) return
        val pid = runCatching { activeProfileId.first() }.getOrDefault("main")
        // Reading and writing inside one edit keeps concurrent record calls from overwriting each
        // other.
        context.recentDataStore.edit { prefs ->
            val current = prefs[key(pid)].orEmpty().decode()
            // Recording with num=0 must not wipe the number already known for the channel.
            val knownNum = current.firstOrNull { it.streamId == ch.streamId }?.num ?: 0
            val withNum =
                if (ch.num == 0 && knownNum > 0) ch.copy(num = knownNum) else ch
            // Drops any earlier entry for this stream so a channel appears only once.
            val rest = current.filterNot { it.streamId == ch.streamId }
            // The refreshed entry goes first and take(MAX) drops the oldest, so recording a 21st
            // channel into a full list of 20 discards the last one.
            val updated = (listOf(withNum.copy(at = System.currentTimeMillis())) + rest).take(MAX)
            prefs[key(pid)] =
                runCatching { json.encodeToString(ser, updated) }.getOrDefault("[]")
        }
    }

    /** Records a channel played from the Live list. */
    suspend fun add(ch: LiveStream) = record(RecentChannel(ch.streamId, ch.name, ch.num, ch.streamIcon, ch.tvArchive == 1))

    /** Clears the active profile's recent list. */
    suspend fun clear() {
        val pid = runCatching { activeProfileId.first() }.getOrDefault("main")
        context.recentDataStore.edit { prefs -> prefs[key(pid)] = "[]" }
    }

    // Blank or unparsable stored text reads as an empty list instead of failing.
    private fun String.decode(): List<RecentChannel> =
        if (isBlank()) emptyList()
        else runCatching { json.decodeFromString(ser, this) }.getOrDefault(emptyList())

    companion object {
        /** Maximum number of recently-watched channels kept per profile. */
        const val MAX = 20
    }
}
