package live.xproject.xplay.core

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and caches a QR code image for the support link in filesDir/support_qr.
 * Only the image for the current link is kept on disk.
 */
object SupportQr {

    /** QR image URL for [link], or null if the link is too long or starts with "-". */
    fun url(link: String): String? {
        // The 512 limit counts UTF-8 bytes, not characters.
        if (link.toByteArray().size > 512 || link.startsWith("-")) return null
        return "https://qr-service.example/api/qr.php?d=" + Uri.encode(link)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    // Largest accepted image size in bytes.
    private const val MAX_BYTES = 512 * 1024L

    private fun dir(context: Context) = File(context.filesDir, "support_qr")

    /** File name derived from the SHA-256 of the link. */
    private fun name(link: String): String {
        // 32 hex characters keep the first 16 bytes of the digest.
        val hash = MessageDigest.getInstance("SHA-256").digest(link.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        return "$hash.png"
    }

    /** Caches the image for [link] in the background; a null link removes all cached images. */
    fun keep(context: Context, link: String?) {
        val ctx = context.applicationContext
        scope.launch {
            // The lock serializes this with load, so two fetches or a fetch and a clear never
            // touch the directory together; errors are dropped.
            runCatching { lock.withLock {
                if (link == null) clear(ctx, null) else saved(ctx, link) ?: fetch(ctx, link)
            } }
        }
    }

    private val lock = Mutex()

    /** Returns the cached image for [link], downloading it if needed; null on failure. */
    suspend fun load(context: Context, link: String): File? {
        val ctx = context.applicationContext
        return withContext(Dispatchers.IO) {
            runCatching { lock.withLock { saved(ctx, link) ?: fetch(ctx, link) } }.getOrNull()
        }
    }

    private fun saved(context: Context, link: String): File? {
        val file = File(dir(context), name(link))
        if (!file.isFile) return null
        // A file that no longer decodes as an image is removed.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) { file.delete(); return null }
        return file
    }

    /** Downloads the image, stores it via a temporary file and removes older images. */
    private fun fetch(context: Context, link: String): File? {
        val url = url(link) ?: return null
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            // contentLength is -1 when unknown, so this only rejects declared sizes over 524288
            // bytes.
            if (body.contentLength() > MAX_BYTES) return null
            // Bodies larger than MAX_BYTES are rejected even without a Content-Length.
            val source = body.source()
            // request returns false only once the source is exhausted below the limit, so the
            // buffer then holds the whole body.
            if (source.request(MAX_BYTES + 1)) return null
            source.buffer.readByteArray()
        }
        if (!bytes.isPng()) return null
        dir(context).mkdirs()
        val target = File(dir(context), name(link))
        val part = File(dir(context), "${target.name}.tmp")
        part.writeBytes(bytes)
        // Writing to a temporary name first means saved() never sees a half-written image under
        // the final name.
        if (!part.renameTo(target)) { part.delete(); return null }
        // Runs only after the rename, so the new image is in place before older images and
        // leftover .tmp files are deleted.
        clear(context, target.name)
        return target
    }

    private fun ByteArray.isPng(): Boolean {
        val magic = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) // 89 PNG CR LF SUB LF
        // More bytes than the 8-byte signature are required before the header is decoded.
        if (size <= magic.size || !magic.indices.all { this[it] == magic[it] }) return false
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, probe)
        return probe.outWidth > 0 && probe.outHeight > 0
    }

    private fun clear(context: Context, keep: String?) {
        dir(context).listFiles()?.forEach { if (keep == null || it.name != keep) it.delete() }
    }
}
