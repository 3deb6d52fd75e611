/*
 * Keeps favorites, Continue Watching progress and watched-episode keys per profile in one
 * Preferences DataStore, each stored as a JSON object that maps a profile id to a list. The read
 * flows combine the active-profile flow with the store's data and return that profile's slice.
 * Each write launches on an IO scope, decodes the whole map, changes only the list under `pid`,
 * and re-encodes it. `pid` follows the profile flow asynchronously, so writes go to "main" until
 * the first profile value arrives.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate gives one DataStore for this name per process, and all three keys share it.
 */
internal val Context.libraryDataStore: DataStore<Preferences> by preferencesDataStore(name = "xplay_library")

/**
 * Favorites, Continue Watching and Watched, namespaced per profile. Each is one
 * JSON map (profileId → list) under its own DataStore key, re-exposed as the
 * active profile's slice.
 */
class LibraryStore(private val context: Context, activeProfileId: Flow<String>) {
    // Stored JSON with extra fields still decodes instead of failing.
    private val json = Json { ignoreUnknownKeys = true }
    // With a SupervisorJob, one failed write does not cancel the scope, so later writes still run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Written by the collector coroutine and read inside edit blocks on other threads, hence
    // @Volatile.
    @Volatile private var pid = "main"

    init {
        // This collection never completes, so it runs for as long as the scope does.
        activeProfileId.onEach { pid = it }.launchIn(scope)
    }

    // ── watched helpers ───────────────────────────────────────────────────────
    /** Stable key for a watched episode — "seriesId:episodeId". */
    fun episodeKey(seriesId: Int, episodeId: String): String = "$seriesId:$episodeId"

    // Reads take the profile straight from the flow rather than from `pid`.
    val favorites: Flow<List<FavItem>> =
        combine(activeProfileId, context.libraryDataStore.data) { p, prefs ->
            decodeFavMap(prefs[Keys.FAVORITES])[p].orEmpty()
        }
    val continueWatching: Flow<List<ContinueItem>> =
        combine(activeProfileId, context.libraryDataStore.data) { p, prefs ->
            decodeContinueMap(prefs[Keys.CONTINUE])[p].orEmpty().sortedByDescending { it.updated }
        }

    // Watched: per-profile set of watched keys.
    val watched: Flow<Set<String>> =
        combine(activeProfileId, context.libraryDataStore.data) { p, prefs ->
            decodeWatchedMap(prefs[Keys.WATCHED])[p].orEmpty().toSet()
        }

    // ── writes ────────────────────────────────────────────────────────────────
    private fun editWatched(key: String, add: Boolean) {
        // Fire-and-forget: callers cannot await completion, and DataStore runs the edits one at a
        // time.
        scope.launch {
            context.libraryDataStore.edit { prefs ->
                val map = decodeWatchedMap(prefs[Keys.WATCHED]).toMutableMap()
                val list = map[pid].orEmpty().toMutableList()
                // Adding an existing key does nothing, so each key appears at most once.
                if (add) { if (!list.contains(key)) list.add(key) } else list.remove(key)
                // Keeps the 2000 most recently appended keys, so with 2001 keys the oldest one is
                // dropped.
                map[pid] = list.takeLast(2000)
                prefs[Keys.WATCHED] = json.encodeToString(map)
            }
        }
    }
    /** Mark watched unconditionally. */
    fun markWatched(seriesId: Int, episodeId: String) = editWatched(episodeKey(seriesId, episodeId), true)
    /** Toggle from a series/episode screen — flips the current state. */
    fun toggleWatched(seriesId: Int, episodeId: String, watchedNow: Boolean) =
        editWatched(episodeKey(seriesId, episodeId), !watchedNow)

    fun toggleFavorite(item: FavItem) {
        scope.launch {
            context.libraryDataStore.edit { prefs ->
                val map = decodeFavMap(prefs[Keys.FAVORITES]).toMutableMap()
                val list = map[pid].orEmpty().toMutableList()
                // Favorites are matched by type and id only, ignoring title, poster and the other
                // fields.
                val i = list.indexOfFirst { it.type == item.type && it.id == item.id }
                // If the item is present it is removed; otherwise it is inserted at the front.
                if (i >= 0) list.removeAt(i) else list.add(0, item)
                map[pid] = list
                prefs[Keys.FAVORITES] = json.encodeToString(map)
            }
        }
    }

    fun saveProgress(item: ContinueItem) {
        // Near the end the title counts as finished: a series episode is marked
        // watched, and the item is dropped from Continue Watching instead of
        // being re-saved.
        val nearlyDone = item.durationMs > 0 && item.positionMs > item.durationMs * 0.97
        if (nearlyDone && item.type == "series" && !item.episodeId.isNullOrBlank()) {
            // This runs as a separate launched edit, so it is not atomic with the Continue
            // Watching update below.
            markWatched(item.id, item.episodeId)
        }
        scope.launch {
            context.libraryDataStore.edit { prefs ->
                val map = decodeContinueMap(prefs[Keys.CONTINUE]).toMutableMap()
                val list = map[pid].orEmpty().toMutableList()
                // Replaces any entry for the same title and episode. A null episodeId matches only
                // null.
                list.removeAll { it.type == item.type && it.id == item.id && it.episodeId == item.episodeId }
                // A finished item, or one at 10 s or less, ends up removed rather than saved.
                if (!nearlyDone && item.positionMs > 10_000) list.add(0, item)
                // Keeps the 30 front-most entries, which are the most recently saved.
                map[pid] = list.take(30)
                prefs[Keys.CONTINUE] = json.encodeToString(map)
            }
        }
    }

    fun removeContinue(type: String, id: Int, episodeId: String?) {
        scope.launch {
            context.libraryDataStore.edit { prefs ->
                val map = decodeContinueMap(prefs[Keys.CONTINUE]).toMutableMap()
                val list = map[pid].orEmpty().toMutableList()
                // A null episodeId removes only entries whose episodeId is also null.
                list.removeAll { it.type == type && it.id == id && it.episodeId == episodeId }
                map[pid] = list
                prefs[Keys.CONTINUE] = json.encodeToString(map)
            }
        }
    }

    /** Merge remote favorites/continue FOR THE ACTIVE PROFILE (dedup, by date). */
    fun mergeRemote(favs: List<FavItem>, conts: List<ContinueItem>) {
        // Nothing to merge, so no edit is launched.
        if (favs.isEmpty() && conts.isEmpty()) return
        scope.launch {
            context.libraryDataStore.edit { prefs ->
                val favMap = decodeFavMap(prefs[Keys.FAVORITES]).toMutableMap()
                val list = favMap[pid].orEmpty().toMutableList()
                // Remote favorites are appended only when no local entry matches, so local entries
                // win.
                for (f in favs) if (list.none { it.type == f.type && it.id == f.id }) list.add(f)
                favMap[pid] = list; prefs[Keys.FAVORITES] = json.encodeToString(favMap)

                val contMap = decodeContinueMap(prefs[Keys.CONTINUE]).toMutableMap()
                val cl = contMap[pid].orEmpty().toMutableList()
                for (c in conts) {
                    val i = cl.indexOfFirst { it.type == c.type && it.id == c.id && it.episodeId == c.episodeId }
                    // On a match, the remote entry replaces the local one only if its `updated` is
                    // strictly newer.
                    if (i < 0) cl.add(c) else if (c.updated > cl[i].updated) cl[i] = c
                }
                // Re-sorts newest first and caps the list at 30, as saveProgress does.
                contMap[pid] = cl.sortedByDescending { it.updated }.take(30)
                prefs[Keys.CONTINUE] = json.encodeToString(contMap)
            }
        }
    }

    private fun decodeFavMap(s: String?): Map<String, List<FavItem>> =
        if (s.isNullOrBlank()) emptyMap() else runCatching {
            json.decodeFromString<Map<String, List<FavItem>>>(s)
        }.getOrDefault(emptyMap())

    private fun decodeContinueMap(s: String?): Map<String, List<ContinueItem>> =
        if (s.isNullOrBlank()) emptyMap() else runCatching {
            json.decodeFromString<Map<String, List<ContinueItem>>>(s)
        }.getOrDefault(emptyMap())

    private fun decodeWatchedMap(s: String?): Map<String, List<String>> =
        if (s.isNullOrBlank()) emptyMap() else runCatching {
            json.decodeFromString<Map<String, List<String>>>(s)
        }.getOrDefault(emptyMap())

    // Each key holds one JSON-encoded map string.
    private object Keys {
        val FAVORITES = stringPreferencesKey("favorites_map")
        val CONTINUE = stringPreferencesKey("continue_map")
        val WATCHED = stringPreferencesKey("watched_map")
    }
}
