/*
 * Queues and removes media downloads through XPlayDownloadService and reads the download index
 * back as plain rows. add encodes a Meta as JSON into the request's data and uses keyOf for the
 * request id; snapshot decodes that data for every stored download, along with its state and a
 * clamped percentage. statusFor looks one key up in a fresh snapshot.
 */
package live.xproject.xplay.core

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import live.xproject.xplay.service.XPlayDownloadService

/**
 * Download helpers + a snapshot reader that turns the DownloadIndex into plain rows.
 */
object Downloads {
    /**
     * Describes a downloaded item. Stored as the request's opaque data blob.
     */
    @Serializable
    data class Meta(
        val title: String,
        val poster: String? = null,
        val ext: String? = null,
        /** "vod" or "series". */
        val type: String = "vod",
        val contentId: Int = 0,
        /** Episode id, for series items. */
        val episodeId: String? = null,
        val subtitle: String? = null,
    )

    data class Row(
        val key: String,
        val url: String,
        val meta: Meta,
        val state: Int,
        val percent: Int,
    ) {
        val done: Boolean get() = state == Download.STATE_COMPLETED
        val failed: Boolean get() = state == Download.STATE_FAILED
    }

    /**
     * Ignoring unknown keys lets stored blobs that carry fields Meta lacks still decode instead of
     * falling back.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Per-item key so each episode/movie is distinct in the index. */
    fun keyOf(type: String, contentId: Int, episodeId: String?): String =
        if (type == "series") "series:${episodeId.orEmpty()}" else "vod:$contentId"

    fun add(context: Context, url: String, meta: Meta) {
        val data = json.encodeToString(meta).toByteArray(Charsets.UTF_8)
        // The id comes from keyOf, so a movie with contentId 42 becomes "vod:42", and every series
        // item with a null episodeId shares the id "series:".
        val request = DownloadRequest.Builder(keyOf(meta.type, meta.contentId, meta.episodeId), Uri.parse(url))
            .setData(data)
            .build()
        // The final false is the foreground flag, so the service is not started as a foreground
        // service here.
        DownloadService.sendAddDownload(context, XPlayDownloadService::class.java, request, false)
    }

    fun remove(context: Context, key: String) {
        DownloadService.sendRemoveDownload(context, XPlayDownloadService::class.java, key, false)
    }

    fun snapshot(context: Context): List<Row> {
        val manager = DownloadUtil.downloadManager(context)
        val rows = mutableListOf<Row>()
        // use closes the index cursor even if decoding or row building throws.
        manager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val d = cursor.download
                // Unreadable metadata falls back to the request id as title.
                val meta = runCatching {
                    json.decodeFromString<Meta>(String(d.request.data, Charsets.UTF_8))
                }.getOrElse { Meta(title = d.request.id) }
                // An unknown or negative progress shows as 0, and a known value is truncated, so
                // 57.9 becomes 57.
                val pct = d.percentDownloaded.let { if (it.isNaN() || it < 0) 0 else it.toInt() }.coerceIn(0, 100)
                rows += Row(
                    key = d.request.id,
                    url = d.request.uri.toString(),
                    meta = meta,
                    state = d.state,
                    percent = pct,
                )
            }
        }
        return rows
    }

    /**
     * Each call reads and decodes the whole index and then scans it in order for the matching key.
     */
    fun statusFor(context: Context, key: String): Row? = snapshot(context).firstOrNull { it.key == key }
}
