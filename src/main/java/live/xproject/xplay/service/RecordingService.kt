package live.xproject.xplay.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Foreground service recording one live stream: pulls the stream's URL with OkHttp and writes it
 * through [PartWriter] into the recording storage chosen in Settings, each part listed in the
 * RecordingStore. While it runs, [RecordingController.activeStreamId] holds the stream's id. The
 * recording ends on [stop], when the stream ends or breaks off, or when its entry is deleted from
 * the list.
 */
class RecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var call: Call? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        if (url == null) { stopSelf(); return START_NOT_STICKY }
        // One recording at a time: a start while one runs changes nothing.
        if (job?.isActive == true) return START_NOT_STICKY
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        ensureChannel(this)
        startForeground(
            NOTE_ID,
            NotificationCompat.Builder(this, XPlayDownloadService.CHANNEL_ID)
                .setSmallIcon(R.drawable.xplay_emblem)
                .setContentTitle(getString(R.string.recording_now))
                .setContentText(title)
                .setOngoing(true)
                .build(),
        )
        RecordingController.activeStreamId.value = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        job = scope.launch {
            try {
                // A stream that can't be opened or breaks off ends the recording, not the app.
                runCatching { record(url, title, intent.getStringExtra(EXTRA_NAME).orEmpty()) }
            } finally {
                RecordingController.activeStreamId.value = null
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun record(url: String, title: String, channel: String) {
        val store = ServiceLocator.recordings
        val target = store.target(ServiceLocator.appPrefs.recVolumeOnce())
        val writer = PartWriter(store, target.dir, "rec_${System.currentTimeMillis()}", title, channel, PART_LIMIT)
        writer.begin()
        try {
            val c = client.newCall(Request.Builder().url(url).build()).also { call = it }
            c.execute().use { resp ->
                val input = resp.body!!.byteStream()
                val buf = ByteArray(64 * 1024)
                var savedAt = System.currentTimeMillis()
                while (scope.isActive) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0 && !writer.write(buf, n)) break
                    // The size in the list follows the file every few seconds.
                    if (System.currentTimeMillis() - savedAt > SAVE_MS) {
                        if (!writer.save()) break
                        savedAt = System.currentTimeMillis()
                    }
                }
            }
        } finally {
            writer.close()
            withContext(NonCancellable) {
                // A recording that got no byte leaves no entry behind.
                when {
                    writer.deleted -> Unit
                    writer.empty -> store.remove(writer.id)
                    else -> store.finish(writer.id, writer.bytes)
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the call ends a read that is waiting on the stream.
        call?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_STREAM_ID = "stream_id"
        private const val NOTE_ID = 8211
        private const val SAVE_MS = 5_000L
        /** Parts stay under FAT32's 4 GiB file limit (SD cards, USB drives). */
        private const val PART_LIMIT = 4_000_000_000L
        private val client = OkHttpClient()

        /** [title] names the recording, [name] the channel. */
        fun start(ctx: Context, url: String, title: String, name: String = "", streamId: Int = 0) {
            val intent = Intent(ctx, RecordingService::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_STREAM_ID, streamId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, RecordingService::class.java))
        }

        /** The recording notification shares the downloads channel, made here if no download made it. */
        private fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (mgr.getNotificationChannel(XPlayDownloadService.CHANNEL_ID) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(
                        XPlayDownloadService.CHANNEL_ID, ctx.getString(R.string.download_channel_name),
                        NotificationManager.IMPORTANCE_LOW,
                    )
                )
            }
        }
    }
}
