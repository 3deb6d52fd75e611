package live.xproject.xplay.core

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.prefs.LibraryStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cross-device sync of the personal library (favorites + continue watching) via a sync endpoint,
 * identified by a sync "key" of at least 16 characters.
 *
 * Push: debounced — whenever favorites or continue-watching change, the whole blob is POSTed.
 * Pull: once per [start], merged into the local store via [LibraryStore.mergeRemote].
 */
object SyncManager {

    private const val URL = "https://sync.example/api/sync.php"
    private val client = OkHttpClient()
    /**
     * encodeDefaults keeps empty lists in the pushed JSON, and ignoreUnknownKeys lets the server
     * add fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var lib: LibraryStore? = null
    private var keyProvider: (() -> String)? = null
    @Volatile private var running = false
    private var loop: Job? = null

    fun init(library: LibraryStore, keyProvider: () -> String) {
        lib = library
        this.keyProvider = keyProvider
    }

    /** Starts the pull-once + debounced-push loop. Does nothing if not initialized or already running. */
    fun start() {
        val library = lib ?: return
        if (running) return
        running = true
        loop = scope.launch {
            // Pull on launch → merge into local.
            val key = keyProvider?.invoke().orEmpty()
            // A failed or empty pull yields null, so the merge is skipped but the push loop still
            // starts.
            if (key.length >= 16) pull(key)?.let { library.mergeRemote(it.fav, it.cont) }
            // Then push whenever the local library changes (debounced so bursts collapse to one POST).
            combine(library.favorites, library.continueWatching) { f, c -> Blob(f, c) }
                .debounce(2500)
                .collectLatest {
                    // The key is read again for each snapshot, so a key set after start applies to
                    // later pushes, and a key under 16 characters skips the push without any
                    // error.
                    val k = keyProvider?.invoke().orEmpty()
                    if (k.length >= 16) push(k, it.fav, it.cont)
                }
        }
    }

    /** Stops the loop and clears the running flag, so that the next [start] pulls and launches it again. */
    fun reset() { running = false; loop?.cancel() }

    private suspend fun pull(key: String): Blob? = withContext(Dispatchers.IO) {
        // Network and decode errors are caught here and turned into null.
        runCatching {
            // The key is URL-encoded because it goes into the query string.
            val req = Request.Builder().url("$URL?key=${URLEncoder.encode(key, "UTF-8")}").build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return@use null
                json.decodeFromString<Blob>(body)
            }
        }.getOrNull()
    }

    private suspend fun push(key: String, fav: List<FavItem>, cont: List<ContinueItem>) = withContext(Dispatchers.IO) {
        runCatching {
            val body = json.encodeToString(PushBody.serializer(), PushBody(key, fav, cont))
            val req = Request.Builder().url(URL)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // The response body is read and discarded, and push failures are dropped, so only a
            // later library change sends the data again.
            client.newCall(req).execute().use { it.body?.string() }
        }
    }

    /**
     * The defaults let a response missing fav or cont decode as empty lists.
     */
    @Serializable internal data class Blob(val fav: List<FavItem> = emptyList(), val cont: List<ContinueItem> = emptyList())
    @Serializable private data class PushBody(val key: String, val fav: List<FavItem>, val cont: List<ContinueItem>)
}
