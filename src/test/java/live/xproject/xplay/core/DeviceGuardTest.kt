package live.xproject.xplay.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceGuardTest {
    @Test fun aLoginIsRestoredUntilItsLogoutIsSettled() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        ServiceLocator.init(app)
        assertNull(DeviceGuard.restore(app))
        // A login saves the session; the guard's check after it keeps it as the grant.
        ServiceLocator.session.save("http://panel.test", "ann", "pw")
        val verdict = DeviceGuard.check(app, "ann", true)
        assertTrue(verdict.allowed && !verdict.signout)
        assertEquals(DeviceGuard.Grant("http://panel.test", "ann", "pw"), DeviceGuard.restore(app))
        // Logging out owes the guard a logout; settling it drops the grant.
        ServiceLocator.xtream.logout()
        assertTrue(DeviceGuard.logoutOwed(app))
        assertTrue(DeviceGuard.settleLogout(app))
        assertFalse(DeviceGuard.logoutOwed(app))
        assertNull(DeviceGuard.restore(app))
    }
}
