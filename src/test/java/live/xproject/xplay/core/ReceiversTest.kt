/*
 * Sends broadcasts to the app's receivers under a plain Application and checks their effects
 * through Robolectric shadows. On boot with autostart set, the app must start MainActivity and
 * schedule exactly one alarm aimed at UpdateCheckReceiver. That receiver must then post two
 * notifications on the messages channel.
 */
package live.xproject.xplay.core

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.MainActivity
import live.xproject.xplay.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReceiversTest {
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun bootSchedulesTheUpdateCheckAndWithAutostartOpensTheApp() = runBlocking {
        ServiceLocator.init(app)
        ServiceLocator.appPrefs.setAutostart(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Runs the main looper, so the broadcast is delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // single() fails if boot scheduled no alarm or more than one.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(UpdateCheckReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test fun theScheduledCheckNotifiesTheNewerVersionAndTheNewNotice() {
        StandIns.start()
        ServiceLocator.init(app)
        app.sendBroadcast(Intent(app, UpdateCheckReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val until = System.currentTimeMillis() + 15_000
        // The notifications may arrive after idle() returns, so this polls for up to fifteen
        // seconds of real time until both are posted.
        while (nm.allNotifications.size < 2 && System.currentTimeMillis() < until) Thread.sleep(100)
        // The pairs are compared as a set, so the order of posting does not matter.
        val texts = nm.allNotifications.map { it.channelId to it.extras.getCharSequence("android.text").toString() }
        assertEquals(
            setOf("messages" to "Version 1.0.80 is available", "messages" to "New: sports fixtures with the channels that show them."),
            texts.toSet(),
        )
    }
}
