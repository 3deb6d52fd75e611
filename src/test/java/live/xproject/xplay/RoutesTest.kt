/*
 * Opens each navigation route inside MainActivity and checks that each screen shows a text only
 * that screen shows. Every call to open() builds a fresh NavHost through setContent. shows() moves
 * the Compose clock and the main looper by hand until the text appears or the time runs out. Both
 * tests log in first, so screens that load panel data find it. Failures are collected rather than
 * thrown, so one run reports every broken route together with a dump of its semantics tree.
 */
package live.xproject.xplay

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XPlayTheme
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every route function of NavRoutes.kt opens its screen in the real MainActivity, behind the licence check
 *  (refused by its stand-in; logged in to the panel stand-in), in a NavHost declared as MainActivityContent's. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class RoutesTest {
    init { StandIns.start() } // before the rule launches the activity (its start-up calls the stand-ins)
    // The screens' coroutines resume on the main thread, as on the app's dispatcher (the rule's default
    // resumes them on whichever thread ends a wait, where ExoPlayer refuses the call).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Each open() sets this from the controller the composition remembers, replacing the previous
     * one. This lets the test navigate and report the current destination from outside the
     * composition.
     */
    private lateinit var nav: NavHostController

    /** Opens [route]; one with values through a placeholder start (a start destination carries none). */
    private fun open(route: String) {
        // A route containing a slash carries arguments. For example, vod_detail/1001 starts at the
        // placeholder "start" and is then navigated to, while "home" becomes the start destination
        // itself.
        val start = if ('/' in route) "start" else route
        rule.runOnUiThread {
            rule.activity.setContent {
                XPlayTheme {
                    // Copies the controller out to the field, so code outside the composition can
                    // use it.
                    val nav = rememberNavController().also { nav = it }
                    // On the main thread, as the app's scope runs (the test's resumes on any thread).
                    val scope = rememberCoroutineScope { Dispatchers.Main }
                    // Screens that start playback receive this lambda rather than the scope, and
                    // each call runs openPlayer(nav) in a new coroutine on that main-thread scope.
                    val openPlayer: () -> Unit = { scope.launch { openPlayer(nav) } }
                    // The graph is rebuilt on every open, with its start chosen above.
                    NavHost(nav, start) {
                        composable("start") { Text("start") }
                        composable("intro") { IntroRoute(scope, nav, rule.activity) }
                        composable("paywall") { PaywallRoute(scope, nav) }
                        composable("trial_start") { TrialStartRoute(nav) }
                        composable("trial_ended") { TrialEndedRoute(nav) }
                        composable("login") { LoginRoute(nav) }
                        composable("profiles") { ProfilesRoute(nav) }
                        composable("home") { HomeRoute(openPlayer, nav) }
                        composable("player") { PlayerRoute(nav) }
                        composable("multiview") { MultiviewRoute(nav, openPlayer) }
                        composable("recordings") { RecordingsRoute(nav) }
                        composable("guide") { GuideRoute(openPlayer) }
                        composable("categories") { CategoriesRoute(nav) }
                        composable("sports") { SportsRoute(nav, openPlayer) }
                        composable("vpn") { VpnRoute(nav) }
                        composable("apps") { AppsRoute(nav) }
                        composable("reminders") { RemindersRoute(nav) }
                        composable("downloads") { DownloadsRoute(nav) }
                        composable("accounts") { AccountsRoute(nav) }
                        composable("search") { SearchRoute(nav, openPlayer) }
                        // The channel argument is a String, so callers must URI-encode it; the
                        // test does this for a name containing spaces and a colon.
                        composable("catchup/{streamId}/{channel}", listOf(
                            navArgument("streamId") { type = NavType.IntType },
                            navArgument("channel") { type = NavType.StringType },
                        )) { CatchupRoute(nav) }
                        composable("vod_detail/{vodId}", listOf(navArgument("vodId") { type = NavType.IntType })) { VodDetailRoute(nav) }
                        composable("series_detail/{seriesId}", listOf(navArgument("seriesId") { type = NavType.IntType })) { SeriesDetailRoute(nav) }
                    }
                }
            }
        }
        // Navigation waits until the placeholder is on screen. check() throws, ending the whole
        // test, if the placeholder never shows.
        if (start != route) { check(shows("start")); rule.runOnUiThread { nav.navigate(route) } }
    }

    /** Waits for [text], moving the compose clock by hand (spinners never let it idle), the looper's with it. */
    private fun shows(text: String): Boolean {
        // The deadline is twenty seconds of real time per text, however far the virtual clocks
        // have moved.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Each pass moves Compose time by 100 ms, then runs the main looper through the same
            // 100 ms, so posted work catches up with the frames.
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // When nothing matches, fetchSemanticsNodes returns an empty list rather than failing,
            // so a missing text just keeps the loop running.
            if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return true
            // The short real sleep gives work on other threads time to progress between passes.
            Thread.sleep(20)
        }
        // A timeout returns false instead of failing, so each caller reports the failure in its
        // own way.
        return false
    }

    @Test fun everyRouteOpensItsScreen() {
        // Logs in before any route opens. getOrThrow ends the test at once if the login result is
        // a failure.
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
        // The player route's expected text is this item's title, so the item is set before any
        // route opens.
        Playback.current = PlayItem("The Long Road", ServiceLocator.xtream.vodUrl(1001, "mp4"), false,
            contentType = "vod", contentId = 1001, ext = "mp4")
        // From here on, Compose time moves only inside shows().
        rule.mainClock.autoAdvance = false
        // Route -> a text only its screen shows (its own string, or the stand-in's data it loads).
        val routes = listOf(
            "intro" to "Activation required", // the intro goes on to the paywall: the licence is refused
            "paywall" to "Activation required",
            "trial_start" to "Watch free for 24 hours",
            "trial_ended" to "I have subscribed",
            "login" to "Sign in",
            "profiles" to "Who's watching?",
            "home" to "Select a channel to preview",
            "player" to "The Long Road",
            "multiview" to "Add channels to watch several at once",
            "recordings" to "No recordings yet",
            "guide" to "TV guide",
            "categories" to "Hide the categories you never watch, and pin your favourites to the top.",
            "sports" to "Premier League",
            "vpn" to "Paste a WireGuard config or import a .conf file.",
            "apps" to "Installed apps",
            "reminders" to "No reminders",
            "downloads" to "No downloads yet",
            "accounts" to "Accounts",
            "search" to "Search channels, movies and series",
            "catchup/101/${Uri.encode("UK: BBC News HD")}" to "Morning Briefing",
            "vod_detail/1001" to "Two brothers cross a continent to bring their father home.",
            "series_detail/2001" to "Life and trouble in a small fishing port.",
        )
        // Keeps one message per failed route: null for a pass, otherwise the route, the
        // destination actually reached and a semantics dump nine levels deep.
        val failed = routes.mapNotNull { (route, text) ->
            open(route)
            if (shows(text)) null
            else "$route (at ${nav.currentDestination?.route}) shows no \"$text\":\n" + rule.onAllNodes(isRoot()).printToString(9)
        }
        // All failures are reported in one assertion, separated by blank lines.
        assertTrue(failed.joinToString("\n\n"), failed.isEmpty())
    }

    @Test fun theHomeTabsSwitch() {
        // Home loads panel data, so this test logs in as the first test does.
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
        // Compose time moves only through shows(), as in the first test.
        rule.mainClock.autoAdvance = false
        open("home")
        check(shows("Select a channel to preview"))
        // Tab labels and expected texts are read through the activity, so they match the strings
        // the screen renders.
        fun str(id: Int) = rule.activity.getString(id)
        // Live comes last, so the loop ends back on the tab the home screen opened on.
        listOf(
            R.string.tab_movies to "Night Harbour",
            R.string.tab_series to "Harbour Lights",
            R.string.tab_mylist to str(R.string.mylist_empty),
            R.string.tab_settings to str(R.string.settings_connections),
            R.string.tab_live to "Select a channel to preview",
        ).forEach { (tab, text) ->
            // As the remote's OK does, on the focused tab.
            rule.onAllNodes(hasText(str(tab)) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            // The next tab is clicked only after this tab's text shows; otherwise the test fails
            // with the node tree.
            if (!shows(text)) fail("${str(tab)} shows no \"$text\":\n" + rule.onAllNodes(isRoot()).printToString(9))
        }
    }
}
