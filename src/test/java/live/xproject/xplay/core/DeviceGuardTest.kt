package live.xproject.xplay.core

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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceGuardTest {
    @Test fun aLoginIsRestoredUntilItsLogoutIsSettled() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        ServiceLocator.init(app)
        assertNull(DeviceGuard.restore(app))
        // A login to the panel, then the guard's check as LoginViewModel makes it, keeps the grant.
        StandIns.start()
        assertTrue(ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").isSuccess)
        val verdict = DeviceGuard.check(app, "demo", true)
        assertTrue(verdict.allowed && !verdict.signout)
        assertEquals(DeviceGuard.Grant(StandIns.PANEL, "demo", "demo123"), DeviceGuard.restore(app))
        // Logging out owes the guard a logout; settling it drops the grant.
        ServiceLocator.xtream.logout()
        assertTrue(DeviceGuard.logoutOwed(app))
        assertTrue(DeviceGuard.settleLogout(app))
        assertFalse(DeviceGuard.logoutOwed(app))
        assertNull(DeviceGuard.restore(app))
    }
}
