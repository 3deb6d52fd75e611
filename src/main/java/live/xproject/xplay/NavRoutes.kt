package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/** The NavHost's route functions: each composes its destination for the back-stack entry being
 *  shown (NavHost provides that entry as the view-model store owner of its content). */

@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.IntroRoute(scope: CoroutineScope, nav: NavHostController, activity: MainActivity) =
    IntroDestination(scope, nav, activity)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.PaywallRoute(scope: CoroutineScope, nav: NavHostController) =
    PaywallComposable(scope, nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.TrialStartRoute(nav: NavHostController) = TrialStartComposable(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.TrialEndedRoute(nav: NavHostController) = TrialEndedComposable(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.LoginRoute(nav: NavHostController) = LoginComposable(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.ProfilesRoute(nav: NavHostController) = ProfilesDestination(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.HomeRoute(openPlayer: () -> Unit, nav: NavHostController) =
    HomeDestination(openPlayer, nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.PlayerRoute(nav: NavHostController) = PlayerRouteContent(this, currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.MultiviewRoute(nav: NavHostController, openPlayer: () -> Unit) =
    MultiviewRouteContent(this, currentEntry(), nav, openPlayer)

@Composable
internal fun AnimatedContentScope.RecordingsRoute(nav: NavHostController) = RecordingsDestination(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.GuideRoute(openPlayer: () -> Unit) = EpgGuideDestination(openPlayer)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.CategoriesRoute(nav: NavHostController) = CategoriesDestination(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.SportsRoute(nav: NavHostController, openPlayer: () -> Unit) =
    SportsDestination(currentEntry(), nav, openPlayer)

@Composable
internal fun AnimatedContentScope.VpnRoute(nav: NavHostController) = VpnDestination(currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.AppsRoute(nav: NavHostController) = AllAppsDestination(currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.RemindersRoute(nav: NavHostController) = RemindersDestination(currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.DownloadsRoute(nav: NavHostController) = DownloadsDestination(currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.AccountsRoute(nav: NavHostController) = AccountsDestination(currentEntry(), nav)

@Composable
internal fun AnimatedContentScope.SearchRoute(nav: NavHostController, openPlayer: () -> Unit) =
    SearchDestination(currentEntry(), nav, openPlayer)

@Composable
internal fun AnimatedContentScope.CatchupRoute(nav: NavHostController) = CatchupComposable(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.VodDetailRoute(nav: NavHostController) = VodDetailComposable(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.SeriesDetailRoute(nav: NavHostController) = SeriesDetailComposable(nav)(this, currentEntry())
