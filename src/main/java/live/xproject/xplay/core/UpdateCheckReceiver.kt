package live.xproject.xplay.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/**
 * Checks for an app update and for notices off the main thread.
 */
class UpdateCheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while the work runs on a background thread.
        val pending = goAsync()
        val app = context.applicationContext
        // onReceive runs on the main thread, so the blocking calls happen on this thread instead.
        Thread {
            try {
                val info = runBlocking { UpdateManager.check() }
                if (info != null && UpdateManager.isNewer(info)) UpdateNotifier.notifyUpdate(app, info)
                // Skipped when the update check throws, since both share one try.
                runBlocking { Notices.check(app) }
            } catch (_: Throwable) {
                // Failures are ignored; the next trigger tries again.
            } finally {
                try {
                    // finish runs once, whether the work above succeeded or failed.
                    pending.finish()
                } catch (_: Throwable) {
                }
            }
        }.start()
    }
}
