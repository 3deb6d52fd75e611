/*
 * Builds the activity's navigation graph and the app-wide effects around it, all sharing one
 * NavController and one composition-scoped coroutine scope. Effects keyed on the parental-lock
 * state and the home-press count re-run whenever those values change. A destination listener
 * reports each route's screen name to AppHealth. Startup work and the notification permission
 * request run once when the composable enters composition, and navigation begins at "intro".
 */
package live.xproject.xplay

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import live.xproject.xplay.core.AppHealth
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.ui.components.LockPromptHost
import live.xproject.xplay.ui.home.CatalogRefresher
import live.xproject.xplay.ui.home.DeviceGuardWatcher
import kotlinx.coroutines.launch

/**
 * NavHost and app-wide side effects for the activity.
 */
@Composable
internal fun MainActivity.MainActivityContent() {
    // Every route, effect and helper must navigate through this one remembered controller; a
    // second controller would drive a separate back stack.
    val nav = rememberNavController()
    // Coroutines started here, such as the ones openPlayer launches, are cancelled when this
    // composable leaves composition.
    val scope = rememberCoroutineScope()

    // ── Reusable nav helpers captured per call site ──────────────────────────

    val openPlayer: () -> Unit = {
        scope.launch { openPlayer(nav) }
    }

    // Reacts whenever the parental-lock state changes.
    val unlocked = ParentalLock.unlocked
    // Keyed on the lock value, so each change cancels any running guard and starts a new one with
    // the current state.
    LaunchedEffect(unlocked) {
        playerParentalGuard(unlocked, nav)
    }

    // Home-button presses: the last handled count survives recreation, and
    // each new press is handled against the nav controller.
    val homePresses = Launcher.homePresses.collectAsStateWithLifecycle()
    // Seeded with the count at first composition; rememberSaveable restores the saved value after
    // recreation instead of reading the flow again.
    val lastSeenHomePress = rememberSaveable { mutableLongStateOf(Launcher.homePresses.value) }
    // Keyed on the collected count, so every new press value restarts the effect; the collector
    // pauses while the lifecycle is below STARTED.
    LaunchedEffect(homePresses.value) {
        homePressNavigation(lastSeenHomePress, nav, homePresses)
    }

    // Track the active nav route on AppHealth. The destination's `route` is
    // the template string (e.g. `catchup/{streamId}/{channel}`) — strip the
    // dynamic suffix so only the screen name remains.
    DisposableEffect(nav) {
        // Example: "catchup/{streamId}/{channel}" becomes "catchup", a template such as "x?y={y}"
        // becomes "x", and a destination without a route reports "".
        val listener = NavController.OnDestinationChangedListener { _, dest, _ ->
            AppHealth.setScreen(dest.route?.substringBefore('/')?.substringBefore('?') ?: "")
        }
        nav.addOnDestinationChangedListener(listener)
        // Removing the listener on dispose stops it from outliving this composition.
        onDispose { nav.removeOnDestinationChangedListener(listener) }
    }

    // ── One-shot startup side effects ────────────────────────────────────────

    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, with the activity as the
        // receiver.
        startupTasks(this@MainActivityContent)
    }

    // ── Notification permission (Android 13+) ────────────────────────────────

    if (Build.VERSION.SDK_INT >= 33) {
        val notifContext = LocalContext.current
        // The callback is empty, so the permission result is not acted on here.
        val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        LaunchedEffect(Unit) {
            requestNotificationPermission(notifContext, notifLauncher)
        }
    }

    // ── Navigation helpers reused across sub-screens ─────────────────────────

    val navToLogin: () -> Unit = {
        nav.navigate("login") {
            // Pops "home" and everything above it, so the back stack does not keep the signed-in
            // screens under login.
            popUpTo("home") { inclusive = true }
            // Stops a second "login" entry from being pushed when it is already on top.
            launchSingleTop = true
        }
    }
    // The refresh signal is sent before navigating, so the new home screen composes after the
    // bump.
    val navHomeClean: () -> Unit = {
        RefreshBus.bump()
        nav.navigate("home") {
            // "home" is popped inclusively and then pushed again, so the user gets a new home
            // entry rather than the old one.
            popUpTo("home") { inclusive = true }
            launchSingleTop = true
        }
    }

    // ── Composition-long side effects ───────────────────────────────────────

    DeviceGuardWatcher(onSignedOut = navToLogin, onExpired = navHomeClean)

    // Lives as long as this composable, whatever route is showing.
    CatalogRefresher()

    // Global parental-lock dialog host.
    LockPromptHost()

    // ── NavHost ──────────────────────────────────────────────────────────────

    NavHost(navController = nav, startDestination = "intro") {
        // Only the intro route also gets the activity itself and the shared scope.
        composable("intro") { IntroRoute(scope, nav, this@MainActivityContent) }
        composable("paywall") { PaywallRoute(scope, nav) }
        composable("trial_start") { TrialStartRoute(nav) }
        composable("trial_ended") { TrialEndedRoute(nav) }

        composable("login") { LoginRoute(nav) }
        composable("profiles") { ProfilesRoute(nav) }

        // Routes that can start playback all receive the same openPlayer lambda, which launches on
        // the shared scope.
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

        // Both arguments are path segments, and streamId is parsed as an Int.
        composable(
            "catchup/{streamId}/{channel}",
            arguments = listOf(
                navArgument("streamId") { type = NavType.IntType },
                navArgument("channel") { type = NavType.StringType },
            )
        ) {
            CatchupRoute(nav)
        }

        // VOD and series detail screens.
        composable(
            "vod_detail/{vodId}",
            arguments = listOf(navArgument("vodId") { type = NavType.IntType })
        ) {
            // vodId is typed as an Int, like seriesId below.
            VodDetailRoute(nav)
        }
        composable(
            "series_detail/{seriesId}",
            arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
        ) {
            SeriesDetailRoute(nav)
        }
    }
}
