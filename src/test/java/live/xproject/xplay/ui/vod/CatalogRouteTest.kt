package live.xproject.xplay.ui.vod

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.SearchDestination
import live.xproject.xplay.SeriesDetailComposable
import live.xproject.xplay.VodDetailComposable
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.openPlayer
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.Playback
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The catalogue's routes as MainActivityContent declares them (the detail routes through their
 * destination classes, as NavRoutes does), behind the licence check: logged in to the panel
 * stand-in, in the real app (XPlayApp). "home" holds the tab under test; the player and the
 * library entries only say where they are.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
abstract class CatalogRouteTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    protected val lib get() = ServiceLocator.library
    protected val repo get() = ServiceLocator.xtream

    @Before fun logIn() {
        StandIns.start()
        runBlocking { assertTrue(repo.login(StandIns.PANEL, "demo", "demo123").isSuccess) }
    }

    /** The library's DataStore outlives the test's app: leave it empty. */
    @After fun wipe() = runBlocking {
        lib.favorites.first().forEach { lib.toggleFavorite(it) }
        lib.continueWatching.first().forEach { lib.removeContinue(it.type, it.id, it.episodeId) }
        lib.watched.first().forEach { k -> k.split(":").let { lib.toggleWatched(it[0].toInt(), it[1], true) } }
        until { runBlocking { lib.favorites.first().isEmpty() && lib.continueWatching.first().isEmpty() && lib.watched.first().isEmpty() } }
        Playback.current = null
        Playback.episodes = emptyList()
    }

    protected lateinit var nav: NavHostController

    protected fun host(start: String = "home", home: @Composable (NavHostController, () -> Unit) -> Unit = { _, _ -> }) {
        rule.mainClock.autoAdvance = false
        rule.setContent {
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            // On the main thread, as the app's composition scope runs it.
            val play: () -> Unit = { scope.launch(Dispatchers.Main) { openPlayer(nav) } }
            NavHost(nav, start) {
                composable("home") { home(nav, play) }
                composable("search") { SearchDestination(it, nav, play) }
                composable("vod_detail/{vodId}", listOf(navArgument("vodId") { type = NavType.IntType })) {
                    VodDetailComposable(nav)(this, it)
                }
                composable("series_detail/{seriesId}", listOf(navArgument("seriesId") { type = NavType.IntType })) {
                    SeriesDetailComposable(nav)(this, it)
                }
                listOf("player", "recordings", "downloads").forEach { r -> composable(r) { Text("at $r") } }
            }
        }
    }

    /**
     * Waits for the stand-in. The compose clock is moved by hand (a loading spinner never lets it
     * idle), and the main looper's clock with it for the code's delays.
     */
    protected fun until(ms: Long = 20_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out on:\n" + rule.onRoot().printToString() }
            Thread.sleep(20)
        }
    }
    protected fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Clicks [text] once no screen is entering or leaving (a leaving one would take the touch). */
    protected fun click(text: String) {
        until { seen(text) && nav.visibleEntries.value.size == 1 }
        rule.onAllNodes(hasText(text, substring = true))[0].performClick()
    }
    protected fun at(route: String) = until { seen("at $route") }
    protected fun back() { rule.runOnIdle { nav.popBackStack() }; until { nav.visibleEntries.value.size == 1 } }
}
