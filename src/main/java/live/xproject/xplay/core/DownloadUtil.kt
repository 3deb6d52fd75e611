/*
 * Lazily builds one shared download cache, database provider, HTTP factory and DownloadManager,
 * all inside a synchronized ensure step that every public accessor runs first. Downloads write
 * into the cache, and playback through the cache-backed factory reads from it.
 */
package live.xproject.xplay.core

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executors

/**
 * ExoPlayer offline (VOD) downloads — backed by one shared DownloadManager + download cache.
 */
object DownloadUtil {
    private const val DOWNLOAD_DIR = "xplay_downloads"

    private var downloadCache: SimpleCache? = null
    private var httpFactory: HttpDataSource.Factory? = null
    private var manager: DownloadManager? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null

    @Synchronized
    private fun ensure(context: Context) {
        // The manager is assigned last, so a non-null manager means every other field is already
        // set and later calls return at once.
        if (manager != null) return
        val app = context.applicationContext
        databaseProvider = StandaloneDatabaseProvider(app)
        // Uses the internal files directory when getExternalFilesDir returns null.
        downloadCache = SimpleCache(
            File(app.getExternalFilesDir(null) ?: app.filesDir, DOWNLOAD_DIR),
            NoOpCacheEvictor(),   // never auto-evict a user download
            databaseProvider!!,
        )
        httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("XPlay")
        // The pool has three threads, but at most two downloads run at the same time.
        manager = DownloadManager(app, databaseProvider!!, downloadCache!!, httpFactory!!, Executors.newFixedThreadPool(3)).apply {
            maxParallelDownloads = 2
        }
    }

    fun downloadManager(context: Context): DownloadManager { ensure(context); return manager!! }

    /** Plain HTTP source. */
    fun httpDataSourceFactory(context: Context): HttpDataSource.Factory { ensure(context); return httpFactory!! }

    /** Cache-backed source so downloaded media plays offline. */
    fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory {
        ensure(context)
        // A null write sink means playback reads cached data without adding streamed data to the
        // cache, and a cache read error sends reads to the HTTP upstream.
        return CacheDataSource.Factory()
            .setCache(downloadCache!!)
            .setUpstreamDataSourceFactory(httpFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
