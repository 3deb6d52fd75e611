package live.xproject.xplay.data.prefs

import android.content.Context
import android.os.Environment
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** DataStore de las grabaciones de directo. */
internal val Context.recordingDataStore by preferencesDataStore(name = "xplay_recordings")

/**
 * Metadata de gravações salvas, em DataStore Preferences (um átomo
 * `recordings` serializado em JSON), mais o conjunto de arquivos com
 * exclusão pendente.
 *
 * [recordings] é **reativo** (Flow do DataStore).
 */
class RecordingStore(private val context: Context) {

    /**
     * Stored entries with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Todas as gravações, mais recentes primeiro. Reativo. */
    val recordings: Flow<List<Recording>> = context.recordingDataStore.data.map { prefs ->
        decode(prefs[Keys.LIST]).sortedByDescending { it.started }
    }

    private fun decode(raw: String?): List<Recording> {
        if (raw.isNullOrBlank()) return emptyList()
        // Blank or undecodable JSON reads as an empty list, so the next edit overwrites the stored
        // value.
        return runCatching { json.decodeFromString<List<Recording>>(raw) }.getOrElse { emptyList() }
    }

    /** Snapshot único da lista atual. */
    suspend fun current(): List<Recording> = recordings.first()

    /** Pasta `recordings` no armazenamento externo do app (ou em `filesDir`,
     * se indisponível); criada se ainda não existir. */
    fun recordingsDir(): File {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // --- Storage safety (android.os.storage API) ---

    /** Raízes INTERNAS deste app. */
    private fun internalRoots(): List<File> =
        listOfNotNull(runCatching { context.getExternalFilesDir(null) }.getOrNull(), context.filesDir)

    /** [f] está sob uma das raízes internas (não é a própria raiz). */
    private fun isInternalPath(f: File, roots: List<File> = internalRoots()): Boolean =
        roots.any { f.absolutePath.startsWith(it.absolutePath + File.separator) }

    /** Estado de montagem do volume de [f]; `unknown` se a consulta falhar. */
    internal fun state(f: File): String = runCatching {
        Environment.getExternalStorageState(f)
    }.getOrElse { Environment.MEDIA_UNKNOWN }

    /** Apagar SÓ onde conhecemos o mount: raízes internas SEMPRE;
     * demais só se o volume está MEDIA_MOUNTED. */
    internal fun canDeleteHere(f: File): Boolean =
        isInternalPath(f) || state(f) == Environment.MEDIA_MOUNTED

    /** `dir` de verdade gravável para ESTE app? Cria a pasta se preciso e
     * grava/apaga um arquivo de teste. */
    internal fun writable(dir: File): Boolean = runCatching {
        val exists = dir.isDirectory || dir.mkdirs()
        if (!exists) {
            false
        } else {
            val probe = File(dir, ".xplay_probe")
            // Writing one byte proves write access, which an existing or freshly made directory
            // does not. Any exception yields false.
            probe.outputStream().use { it.write(0) }
            probe.delete()
            true
        }
    }.getOrDefault(false)

    /** Label legível do volume de [root] via `StorageManager` (API 24+);
     * null se indisponível ou em branco. */
    private fun describe(root: File): String? = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) null else runCatching {
        val sm = context.getSystemService(android.os.storage.StorageManager::class.java) ?: return@runCatching null
        val vol = sm.getStorageVolume(root) ?: return@runCatching null
        vol.getDescription(context).takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Bytes livres e totais de [dir]; (0, 0) se a leitura falhar. */
    private fun space(dir: File): Pair<Long, Long> = runCatching {
        val s = android.os.StatFs(dir.path)
        // A missing or unreadable path yields (0, 0) instead of throwing.
        s.availableBytes to s.totalBytes
    }.getOrDefault(0L to 0L)

    // --- escolha de volume ---

    /** Raízes externas adicionais (índice ≥1 de getExternalFilesDirs). */
    internal fun removableRoots(): List<File> = runCatching {
        // Index 0 is the primary root. Entries for unavailable volumes can be null, so they are
        // dropped.
        context.getExternalFilesDirs(null).drop(1).filterNotNull()
    }.getOrDefault(emptyList())

    /** Volumes onde se pode gravar agora: interno + cada raiz removível
     * montada cuja pasta `recordings` aceita escrita. */
    suspend fun volumes(): List<RecVolume> = withContext(Dispatchers.IO) {
        // Base interna: primeira raiz externa do app, senão filesDir.
        val internal = runCatching {
            context.getExternalFilesDirs(null).firstOrNull()
        }.getOrNull() ?: context.getExternalFilesDir(null) ?: context.filesDir
        val (free, total) = space(internal)
        buildList {
            // The empty id means internal, matching the blank choice accepted by target().
            add(RecVolume("", true, null, free, total))
            removableRoots().forEach { r ->
                if (state(r) != Environment.MEDIA_MOUNTED) return@forEach
                // Prova real de escrita na pasta dedicada.
                if (!writable(File(r, "recordings"))) return@forEach
                val (f, t) = space(r)
                add(RecVolume(r.absolutePath, false, describe(r), f, t))
            }
        }
    }

    /** Resolve a escolha [chosen] ("" = interno) em um [RecTarget] pronto
     * para gravar. Volume sumido, desmontado ou não gravável cai no interno. */
    suspend fun target(chosen: String): RecTarget = withContext(Dispatchers.IO) {
        // Tenta concluir exclusões pendentes antes; falhas são ignoradas.
        runCatching { finishPendingDeletes() }
        // A blank choice always goes internal without checking volumes, and the fallback flag
        // stays false.
        if (chosen.isBlank()) return@withContext RecTarget(recordingsDir(), false, false)
        val chosenRoot = removableRoots().find { it.absolutePath == chosen }
        val targetDir = chosenRoot?.let { File(it, "recordings") }
        // The choice must equal a removable root's absolute path, which is the id volumes()
        // reports.
        if (chosenRoot != null && targetDir != null && state(chosenRoot) == Environment.MEDIA_MOUNTED && writable(targetDir)) {
            RecTarget(targetDir, true, false)
        } else {
            // The third flag is true only when a non-blank choice fell back to internal storage.
            RecTarget(recordingsDir(), false, true)
        }
    }

    /**
     * Classifica cada gravação (chave = id): raiz interna = sempre montada;
     * demais = montada se o volume está mounted/mounted_ro. A entrada conta
     * como presente se ainda está gravando ou se o arquivo existe num volume
     * montado. volumeLabel = descrição da raiz removível que contém o path.
     */
    suspend fun locate(recs: List<Recording>): Map<String, RecPlace> = withContext(Dispatchers.IO) {
        val secondaries = removableRoots()
        val roots = internalRoots()
        val labels = HashMap<String, String?>() // cache: describe() por raiz
        recs.associate { rec ->
            val f = File(rec.path)
            val isInternal = isInternalPath(f, roots)
            // Internal paths skip the volume query and are always treated as mounted.
            val rootState = if (isInternal) Environment.MEDIA_MOUNTED else state(f)
            // Read-only counts as mounted here, but canDeleteHere accepts only MEDIA_MOUNTED, so
            // such files can be located yet not deleted.
            val mounted = isInternal || rootState == Environment.MEDIA_MOUNTED ||
                rootState == Environment.MEDIA_MOUNTED_READ_ONLY
            // Present means still recording, or the file exists on a mounted volume.
            val recording = rec.recording || (mounted && f.exists())
            // Só gravações em raiz removível recebem label.
            val label = if (isInternal) null else {
                val root = secondaries.find {
                    rec.path.startsWith(it.absolutePath + File.separator)
                }
                // getOrPut treats a stored null as absent, so a root without a label is described
                // again for each recording.
                root?.let { labels.getOrPut(it.absolutePath) { describe(it) } }
            }
            rec.id to RecPlace(isInternal, mounted, recording, label)
        }
    }

    /** Insere [rec] no início da lista persistida. */
    suspend fun add(rec: Recording) {
        context.recordingDataStore.edit { prefs ->
            val list = decode(prefs[Keys.LIST]).toMutableList()
            // Newest first in storage; readers re-sort by start time anyway.
            list.add(0, rec)
            prefs[Keys.LIST] = json.encodeToString(list)
        }
    }

    suspend fun has(id: String): Boolean = current().any { it.id == id }

    /** Aplica [transform] à gravação [id]; false se ela não existe. */
    suspend fun update(id: String, transform: (Recording) -> Recording): Boolean {
        var found = false
        context.recordingDataStore.edit { prefs ->
            val list = decode(prefs[Keys.LIST])
            // found reflects the list read inside the transaction, not an earlier snapshot.
            found = list.any { it.id == id }
            if (found) {
                prefs[Keys.LIST] = json.encodeToString(list.map { if (it.id == id) transform(it) else it })
            }
        }
        return found
    }

    /** Marca a gravação [id] como encerrada, com o tamanho final. */
    suspend fun finish(id: String, sizeBytes: Long): Boolean =
        update(id) { it.copy(sizeBytes = sizeBytes, recording = false) }

    /** Remove a entrada [id] e apaga seu arquivo; se não der para apagar
     * agora, o caminho entra nas exclusões pendentes. true = arquivo já não existe. */
    suspend fun remove(id: String): Boolean = withContext(Dispatchers.IO) {
        val rec = current().find { it.id == id }
        val f = rec?.let { File(it.path) }
        val gone = when {
            f == null -> true
            // A false delete() still counts as gone when the file is absent afterwards; a thrown
            // exception also counts as a failed delete.
            canDeleteHere(f) -> runCatching { f.delete() }.getOrDefault(false) || !f.exists()
            else -> false
        }
        // The entry leaves the list even when its file survives; only the file path is kept, in
        // the pending set.
        context.recordingDataStore.edit { prefs ->
            prefs[Keys.LIST] = json.encodeToString(decode(prefs[Keys.LIST]).filter { it.id != id })
            if (!gone && f != null) {
                // The set keys on the absolute path, so removing the same file twice keeps one
                // pending entry.
                prefs[Keys.PENDING] = (prefs[Keys.PENDING] ?: emptySet()) + f.absolutePath
            }
        }
        gone
    }

    /** Apaga o arquivo em [path]; se não der agora, fica como exclusão pendente. */
    suspend fun discardFile(path: String) {
        withContext(Dispatchers.IO) {
            val f = File(path)
            if (canDeleteHere(f) && (runCatching { f.delete() }.getOrDefault(false) || !f.exists())) {
                return@withContext
            }
            context.recordingDataStore.edit { prefs ->
                prefs[Keys.PENDING] = (prefs[Keys.PENDING] ?: emptySet()) + f.absolutePath
            }
        }
    }

    /** Tenta de novo as exclusões pendentes e retira da lista as concluídas. */
    suspend fun finishPendingDeletes() {
        withContext(Dispatchers.IO) {
            // The snapshot is read outside the edit. Subtracting only the finished paths inside
            // the edit keeps any path added in the meantime.
            val pending = context.recordingDataStore.data.first()[Keys.PENDING] ?: emptySet()
            if (pending.isEmpty()) return@withContext
            val done = pending.filter { p ->
                val f = File(p)
                // Uses the same gone rule as remove(). Paths on unmounted volumes stay pending
                // until a later call.
                canDeleteHere(f) && (runCatching { f.delete() }.getOrDefault(false) || !f.exists())
            }.toSet()
            if (done.isNotEmpty()) {
                context.recordingDataStore.edit { prefs ->
                    prefs[Keys.PENDING] = (prefs[Keys.PENDING] ?: emptySet()) - done
                }
            }
        }
    }

    private object Keys {
        val LIST = stringPreferencesKey("recordings")
        val PENDING = stringSetPreferencesKey("pending_deletes")
    }
}
