/*
 * Handles boot completion: reschedules update notifications, then launches the main activity only
 * when the auto-start preference reads true.
 */
package live.xproject.xplay.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.MainActivity

/**
 * After a reboot, reschedules the update notifications and, if the user
 * enabled auto-start, opens the app.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        UpdateNotifier.schedule(context)
        // The preference read blocks until done, and any exception counts as false, so auto-start
        // stays off.
        val wantsAutorun = runCatching { runBlocking { ServiceLocator.appPrefs.autostartOnce() } }
            .getOrDefault(false)
        if (!wantsAutorun) return
        runCatching {
            // NEW_TASK is required when starting an activity from a receiver's context, and a
            // failed launch is ignored.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
