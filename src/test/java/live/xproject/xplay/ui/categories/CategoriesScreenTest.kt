package live.xproject.xplay.ui.categories

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.CategoriesDestination
import live.xproject.xplay.R
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.categoryDataStore
import live.xproject.xplay.data.prefs.lockDataStore
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.components.LockPromptHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The categories route, logged in to the panel stand-in through the app's own login (behind the
 * licence check). What is changed on screen is read back where the Live tab reads it.
 */
@RunWith(RobolectricTestRunner::class)
class CategoriesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val cats get() = ServiceLocator.categoryPrefs
    private lateinit var nav: NavHostController

    @Before fun open() = runBlocking {
        StandIns.start()
        ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow()
        rule.setContent {
            // MainActivityContent's host of ParentalLock's PIN prompts.
            LockPromptHost()
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("home route") }
                composable("categories") { CategoriesDestination(nav)(this, it) }
            }
        }
        rule.runOnIdle { nav.navigate("categories") }
        shows(hasText("News"))
    }

    // DataStore files outlive each test's app dir: what a test stored is wiped after it.
    @After fun wipe() = runBlocking {
        listOf(ctx.categoryDataStore, ctx.lockDataStore).forEach { it.edit { p -> p.clear() } }
        ServiceLocator.profiles.setMasterPin("", false)
        ServiceLocator.xtream.logout()
        ParentalLock.relock()
    }

    private fun shows(m: SemanticsMatcher, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().size == count }
    // The row's action icons, in row order: News, Sports, Entertainment, Kids (the adult one is
    // filtered out) until pins reorder them.
    private fun tap(action: String, row: Int) = rule.onAllNodes(hasContentDescription(action))[row].performClick()
    private fun typePin(pin: String) = (1..pin.length).forEach {
        shows(hasSetTextAction())
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement(pin.take(it))
    }

    /** The Live tab's category list: ContentFilter over the panel's categories and CategoryPrefs. */
    private fun liveTab() = runBlocking {
        ContentFilter.categories(ServiceLocator.xtream.liveCategories(), false, false,
            cats.hiddenOnce("live"), cats.pinnedOnce("live")).map { it.categoryId }
    }

    @Test fun hidePinAndMoveReachTheLiveTabAfterClosing() {
        tap("Hide", 1)
        shows(hasContentDescription("Show"))
        tap("Pin to top", 2)
        shows(hasContentDescription("Unpin"))
        // Entertainment now leads; Kids is the third row still offering a pin.
        tap("Pin to top", 2)
        shows(hasContentDescription("Unpin"), 2)
        tap("Move up", 1)
        rule.waitUntil(5_000) { runBlocking { cats.pinnedOnce("live") } == listOf("4", "3") }
        assertEquals(listOf("4", "3", "1"), liveTab())
        // Movies keep their own lists, and reset clears only the tab shown.
        rule.onNodeWithText("Movies").performClick()
        shows(hasText("Drama"))
        tap("Hide", 0)
        rule.waitUntil(5_000) { runBlocking { cats.hiddenOnce("vod") } == setOf("10") }
        rule.onNodeWithText("Reset").performClick()
        rule.waitUntil(5_000) { runBlocking { cats.hiddenOnce("vod") }.isEmpty() }
        assertEquals(listOf("4", "3", "1"), liveTab())
        // Closing asks the tabs to reload.
        val tick = RefreshBus.tick.value.n
        rule.onNodeWithContentDescription("Back").performClick()
        shows(hasText("home route"))
        assertTrue(RefreshBus.tick.value.n > tick)
    }

    @Test fun aLiveCategoryLocksBehindTheMasterPin() {
        val noPin = ctx.getString(R.string.cat_lock_no_pin)
        // Without a master PIN a lock does not take.
        tap("Lock", 0)
        rule.waitForIdle()
        assertEquals(emptySet<String>(), runBlocking { ServiceLocator.locks.lockedLiveCategoriesOnce() })
        runBlocking { ServiceLocator.profiles.setMasterPin("1234", true) }
        // Nothing on screen tells the PIN arrived: give the screen's collectors a moment.
        Thread.sleep(500)
        rule.waitForIdle()
        tap("Lock", 0)
        shows(hasContentDescription("Unlock"))
        val locked = runBlocking { ServiceLocator.locks.lockedLiveCategoriesOnce() }
        assertTrue(ParentalLock.isCategoryLocked("1", locked))
        // Unlocking asks for the PIN; a wrong one keeps the lock.
        tap("Unlock", 0)
        typePin("9999")
        shows(hasText(ctx.getString(R.string.wrong_pin)))
        typePin("1234")
        shows(hasContentDescription("Unlock"), 0)
        assertEquals(emptySet<String>(), runBlocking { ServiceLocator.locks.lockedLiveCategoriesOnce() })
        tap("Lock", 0)
        shows(hasContentDescription("Unlock"))
        // A lock left without a PIN says so.
        runBlocking { ServiceLocator.profiles.setMasterPinEnabled(false) }
        shows(hasText(noPin))
    }
}
