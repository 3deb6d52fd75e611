/*
 * Composes CatalogRefresher and DeviceGuardWatcher on their own and watches their effects:
 * RefreshBus ticks for the catalogue, and the onExpired callback for the account. The prefs store
 * and the session are cleared after each test, so settings and the login do not carry over.
 */
package live.xproject.xplay.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.appPrefsStore
import live.xproject.xplay.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The composition-long parts MainActivityContent runs: the catalogue refresher and the account watcher. */
@RunWith(RobolectricTestRunner::class)
class HomeWatchersTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val prefs get() = ServiceLocator.appPrefs

    @After fun wipe() = runBlocking {
        rule.activity.applicationContext.appPrefsStore.edit { it.clear() }
        ServiceLocator.xtream.logout()
    }

    @Test fun theCatalogueReloadsOnOpenAndWhenTheRefreshHoursHavePassed() {
        val hour = 3_600_000L
        runBlocking { prefs.setRefreshOnOpen(true); prefs.setRefreshHours(6) }
        CatalogSync.markLoaded()
        val before = RefreshBus.tick.value.n
        rule.setContent { CatalogRefresher() }
        // Opening reloads once (refresh on open), which restarts the refresh clock.
        rule.waitUntil(5_000) { RefreshBus.tick.value.n == before + 1 }
        // The reload on open must be a silent tick.
        assertTrue(RefreshBus.tick.value.silent)
        // The last refresh is set seven hours back, past the six-hour setting.
        runBlocking { prefs.setRefreshedAt(System.currentTimeMillis() - 7 * hour) }
        // Ten minutes on the compose clock let the refresher check again and find the refresh
        // overdue.
        rule.mainClock.advanceTimeBy(10 * 60_000L)
        rule.waitUntil(5_000) { RefreshBus.tick.value.n == before + 2 }
        // A reload sets refreshedAt to about now, so a value less than an hour old shows it was
        // recorded.
        rule.waitUntil(5_000) { System.currentTimeMillis() - runBlocking { prefs.refreshedAtOnce() } < hour }
    }

    @Test fun anAccountThatExpiresInUseSendsTheUserHome() {
        StandIns.start()
        val repo = ServiceLocator.xtream
        assertTrue(runBlocking { repo.login(StandIns.PANEL, "demo", "demo123") }.isSuccess)
        var expired = 0
        rule.setContent { DeviceGuardWatcher(onSignedOut = {}, onExpired = { expired++ }) }
        // Waits behind the watcher's first look, which finds the account usable.
        assertEquals(null, runBlocking { AccountState.issue(repo) })
        rule.waitForIdle()
        // The line has expired since (the saved session now holds an expired line).
        runBlocking { ServiceLocator.session.save(StandIns.PANEL, "expired", "expired123"); repo.restore() }
        // A minute on the compose clock lets the watcher look again, and it now finds the expired
        // line.
        rule.mainClock.advanceTimeBy(60_000L)
        rule.waitUntil(10_000) { expired == 1 }
    }
}
