/*
 * Schedules one-shot wake-up alarms that broadcast to ReminderReceiver at a programme's start
 * time, removes them again, and creates the high-importance notification channel the receiver
 * posts to.
 */
package live.xproject.xplay.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

// Programme-start reminders. Each reminder carries the programme details so the receiver
// can post "Starting now: <programme>"; cancel finds the alarm by the requestCode from idFor.
object Reminders {
    const val CHANNEL = "reminders"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8.0; on older versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Programme reminders", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    /**
     * Hashes the plain concatenation, e.g. ("A1", "News", 1000) hashes the string "A1News1000".
     */
    fun idFor(channel: String, programme: String, atMillis: Long): Int = (channel + programme + atMillis).hashCode()

    fun schedule(context: Context, atMillis: Long, channel: String, programme: String): Boolean {
        // Rejects times not more than five seconds ahead: with the clock at 100,000, 105,000
        // returns false and 105,001 schedules.
        if (atMillis <= System.currentTimeMillis() + 5_000) return false
        ensureChannel(context)
        val id = idFor(channel, programme, atMillis)
        // Scheduling the same channel, programme and time again reuses this request code, so the
        // extras are refreshed and the alarm replaced rather than duplicated.
        val pi = PendingIntent.getBroadcast(
            context, id,
            Intent(context, ReminderReceiver::class.java).apply {
                putExtra("channel", channel)
                putExtra("programme", programme)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        } else {
            @Suppress("DEPRECATION") am.set(AlarmManager.RTC_WAKEUP, atMillis, pi)
        }
        return true
    }

    fun cancel(context: Context, id: Int) {
        // PendingIntent matching ignores extras, so a bare receiver Intent with the same request
        // code finds the scheduled one; FLAG_NO_CREATE gives null when none exists, and cancel
        // then does nothing.
        val existing = PendingIntent.getBroadcast(
            context, id, Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(existing)
        existing.cancel()
    }
}
