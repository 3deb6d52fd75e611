/*
 * Runs the Media3 download service in the foreground, taking its DownloadManager from DownloadUtil
 * and rebuilding the ongoing notification from the current download list. The notification is
 * built on the same CHANNEL_ID the superclass constructor is given, so both must keep using that
 * constant.
 */
package live.xproject.xplay.service

import android.app.Notification

import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

import live.xproject.xplay.R
import live.xproject.xplay.core.DownloadUtil

/**
 * Media3 download service using the [DownloadManager] from [DownloadUtil]. Posts a
 * foreground notification showing how many downloads are active.
 */
@UnstableApi
class XPlayDownloadService : DownloadService(
    FOREGROUND_ID,
    DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.download_channel_name,
    0,
) {
    override fun getDownloadManager(): DownloadManager = DownloadUtil.downloadManager(this)

    /**
     * With no Scheduler, nothing is set up to restart this service later when download
     * requirements become met.
     */
    override fun getScheduler(): Scheduler? = null // no scheduler

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Only downloads in STATE_DOWNLOADING count, so with three queued and one downloading the
        // text reads "1 downloading", and with none it falls back to "Preparing".
        val active = downloads.count { it.state == Download.STATE_DOWNLOADING }
        val text = if (active > 0) "$active downloading" else "Preparing"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.downloads_title))
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "xplay_downloads"
        const val FOREGROUND_ID = 8210
    }
}
