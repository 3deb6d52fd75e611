/*
 * Posts the notice from a loaded remote config as one system notification and remembers the last
 * notice id shown in private shared preferences. check loads the config and passes it to
 * showIfNew. showIfNew filters by id and text, creates the channel on Android O and later, and
 * builds a notification that opens MainActivity when tapped. It saves the id only after posting.
 */
package live.xproject.xplay.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import live.xproject.xplay.MainActivity
import live.xproject.xplay.R
import live.xproject.xplay.data.model.RemoteConfig

/**
 * Shows the one-time notice from the remote config as a system notification,
 * once per unique notice id (tracked by id, so an unchanged message never
 * re-fires).
 */
object Notices {
    const val CHANNEL = "messages"
    private const val PREFS = "xplay_prefs"
    private const val KEY_SEEN = "notice_seen_id"

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when missing, so every call after the first does
            // nothing.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }

    /** Show the notice if it has an id newer than what we've already shown. */
    fun showIfNew(ctx: Context, cfg: RemoteConfig) {
        val id = cfg.noticeId
        val text = cfg.noticeText?.trim().orEmpty()
        // A notice needs a positive id and non-blank text; id 0 or text of only spaces shows
        // nothing and stores nothing.
        if (id <= 0 || text.isEmpty()) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With 5 stored, ids up to 5 are skipped and 6 is shown; the default 0 lets any positive
        // id through.
        if (prefs.getLong(KEY_SEEN, 0L) >= id) return  // already shown this one

        ensureChannel(ctx)
        // A missing or blank title falls back to the app name.
        val title = cfg.noticeTitle?.trim().takeIf { !it.isNullOrEmpty() }
            ?: ctx.getString(R.string.app_name)
        val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(
            ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n: Notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.xplay_emblem)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(8123, n)  // fixed id → replaces any previous notice notification
            // The id is saved only after notify returns, so a notice whose posting throws stays
            // unseen and is tried again on the next call.
            prefs.edit().putLong(KEY_SEEN, id).apply()
        } catch (e: Throwable) {
        }
    }

    /** Load the remote config and show its notice if new. */
    suspend fun check(ctx: Context) {
        // A failed load or a null config ends the check without showing anything.
        val cfg = runCatching { ServiceLocator.config.load() }.getOrNull() ?: return
        showIfNew(ctx, cfg)
    }
}
