package live.xproject.xplay.service

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import live.xproject.xplay.data.prefs.Recording
import live.xproject.xplay.data.prefs.RecordingStore

/**
 * Writes one recording to a file, rotating to a new part id once [limit] bytes are reached.
 * Each part gets its own entry in the [RecordingStore].
 */
class PartWriter(
    private val store: RecordingStore,
    private val dir: File,
    private val baseId: String,
    private val title: String,
    private val channel: String,
    private val limit: Long,
) {
    var id = baseId                   // current part id
        private set
    private var part = 1
    var bytes = 0L
        private set
    private var out: OutputStream? = null
    var deleted = false               // the recording's entry is gone from the store
        private set

    /**
     * True until any byte reaches the first part.
     */
    val empty get() = part == 1 && bytes == 0L
    val path: String get() = pathOf(id)

    private fun pathOf(partId: String): String = File(dir, "$partId.ts").absolutePath

    suspend fun begin() {
        store.add(Recording(id, title, channel, path, System.currentTimeMillis()))
    }

    /** Store the current byte count; false if the recording was deleted (stop recording). */
    suspend fun save(): Boolean {
        val ok = store.update(id) { it.copy(sizeBytes = bytes) }
        if (!ok) deleted = true
        return ok
    }

    /** Write a chunk; false if the recording was deleted (stop recording). */
    @Throws(IOException::class)
    suspend fun write(buf: ByteArray, n: Int): Boolean {
        // Rotate only when the part already holds data, so a chunk bigger than limit still lands
        // whole in a fresh part. With limit 100, bytes 90 plus n 20 rotates, while bytes 0 plus n
        // 150 just writes.
        if (bytes > 0 && bytes + n > limit) {
            close()
            if (!store.finish(id, bytes)) {
                // Recording row was deleted mid-write: stop without recreating a ghost part.
                deleted = true
                return false
            }
            // The first part keeps baseId; later ones become baseId_2, baseId_3, with titles
            // suffixed (2), (3).
            part++
            val nextId = "${baseId}_$part"
            store.add(Recording(nextId, "$title ($part)", channel, pathOf(nextId), System.currentTimeMillis()))
            id = nextId
            bytes = 0
        }
        val o = out ?: run {
            // Open the part file only after confirming its entry still exists in the store.
            if (!store.has(id)) { deleted = true; return false }
            FileOutputStream(path).also { out = it }
        }
        o.write(buf, 0, n)
        bytes += n
        return true
    }

    fun close() {
        // Close failures are ignored so rotation and stopping still go ahead.
        runCatching { out?.close() }
        out = null
    }
}
