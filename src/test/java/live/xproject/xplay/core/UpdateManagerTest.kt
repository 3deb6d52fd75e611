/*
 * Checks the update flow against the update source that StandIns serves. A newer release must be
 * found, downloaded into filesDir and handed to the package installer through a FileProvider URI.
 * Version names must compare number by number.
 */
package live.xproject.xplay.core

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    // The stand-in's update source offers 1.0.80; this build is 1.0.75.
    @Test fun newerReleaseIsDownloadedAndHandedToTheInstaller() = runBlocking {
        StandIns.start()
        // With no arguments, check() compares the installed version with the configured source.
        // The !! fails the test if it returns null.
        val info = UpdateManager.check()!!
        assertTrue(UpdateManager.isNewer(info) && info.updateAvailable)
        val app = RuntimeEnvironment.getApplication()
        UpdateManager.downloadAndInstall(app, info)
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("application/vnd.android.package-archive", sent.type)
        // The package is shared through the app's FileProvider authority with read permission, so
        // the installer can open a file in app-private storage.
        assertEquals("${app.packageName}.fileprovider", sent.data!!.authority)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment names the downloaded file in filesDir, which must not be empty.
        assertTrue(File(app.filesDir, sent.data!!.lastPathSegment!!).length() > 0)
    }

    @Test fun versionsCompareByNumberAndTheSameOrALaterOneIsNotNewer() = runBlocking {
        StandIns.start()
        val url = UpdateManager.config.updateUrl
        // 80 > 9 as numbers (not as text); equal and later installed versions get no update.
        assertTrue(UpdateManager.check("1.0.9", url)!!.updateAvailable)
        assertFalse(UpdateManager.check("1.0.80", url)!!.updateAvailable)
        assertFalse(UpdateManager.check("1.1", url)!!.updateAvailable)
        // A source that cannot be fetched gives null, not an info saying no update is available.
        assertNull(UpdateManager.check(UpdateManager.currentName, url.replace("update.php", "missing.php")))
    }
}
