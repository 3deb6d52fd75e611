/*
 * Builds and posts the programme-start notification when a scheduled reminder broadcast arrives,
 * reading the channel and programme extras that Reminders.schedule attaches; tapping it opens
 * MainActivity in a new task.
 */
package live.xproject.xplay.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import live.xproject.xplay.MainActivity
import live.xproject.xplay.R

// Fired by AlarmManager at programme start — posts the "starting now" notification.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Reminders.ensureChannel(context)
        // A missing channel extra becomes empty, which leaves the content text blank instead of
        // showing "on ".
        val channel = intent.getStringExtra("channel").orEmpty()
        val programme = intent.getStringExtra("programme") ?: "Programme"
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one open-app
        // PendingIntent.
        val pending = PendingIntent.getActivity(
            context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val note: Notification = NotificationCompat.Builder(context, Reminders.CHANNEL)
            .setSmallIcon(R.drawable.xplay_emblem)
            .setContentTitle("Starting now: $programme")
            .setContentText(if (channel.isNotBlank()) "on $channel" else "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The notification ID is the programme name's hash, so a later reminder with the same
        // title replaces the earlier one; an exception from notify is caught, so a failed post
        // does not crash the receiver.
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(programme.hashCode(), note)
        }
    }
}
