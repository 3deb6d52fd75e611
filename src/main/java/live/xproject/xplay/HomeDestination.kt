/*
 * Builds the home screen for its navigation entry, handing HomeScreen one callback for each place
 * it can open. Each callback wraps a single NavHostController.navigate call: detail and catch-up
 * routes are built by Routes from their arguments, the others are fixed strings, and the
 * server-switch callback goes to "login" while removing "home" from the back stack. Callbacks are
 * cached in the composition slot table and keyed on the identity of nav, so recompositions with
 * the same controller give HomeScreen the same function instances. Only openPlayer passes straight
 * through without caching.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.home.HomeScreen
import live.xproject.xplay.ui.navigation.Routes

/**
 * Holds the player callback and the controller for the lifetime of the destination; every
 * navigation callback built below reads nav through this instance when it fires, not when it is
 * built.
 */
internal class HomeDestination(
    private val openPlayer: () -> Unit,
    private val nav: NavHostController
) {
    /**
     * Takes the (AnimatedContentScope, NavBackStackEntry) shape of a navigation composable's
     * content lambda, so an instance can be supplied wherever that lambda is expected.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read once so every replace group below opens, reads and writes slots on the same
        // composer in one fixed order.
        val composer = currentComposer
        // Only passed to the trace event as its change flags; being a constant zero, the event
        // never reports a changed parameter.
        val changed = 0
        // The start is guarded by the same check as traceEventEnd at the bottom, so a trace
        // section is opened only when one is recorded and is always closed in the same call.
        if (isTraceInProgress()) {
            traceEventStart(-136593298, changed, -1, "live.xproject.xplay.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:370)")
        }
        // openPlayer is not remembered here. Its stability depends on the caller that supplied it.
        // Each callback has its own start/end replace group with a distinct key, so each
        // remembered slot is read only by the block that wrote it. Every start must be matched by
        // endReplaceGroup before the next group opens, or later slots are misread.
        composer.startReplaceGroup(-1425046213)
        // Compares nav by identity with the instance stored by the previous composition and stores
        // the current one; this uses up a slot, so it must stay before rememberedValue, which
        // reads the next slot.
        val vodNavChanged = composer.changedInstance(nav)
        // Yields Composer.Empty on the first composition of this group, and on later ones the
        // lambda stored last time.
        val vodSlot = composer.rememberedValue()
        var vodCallback: ((Int) -> Unit)? = null
        // Example: first composition finds Empty and stores a new lambda; a recomposition with the
        // same controller finds changed false and a stored lambda, so it reuses it; if a new
        // controller arrives, changed is true and a fresh lambda overwrites the slot.
        if (vodNavChanged || vodSlot === Composer.Companion.Empty) {
            // The vod id is passed through unchanged to Routes.vodDetail, which builds the route
            // string.
            val value = fun(vodId: Int) {
                nav.navigate(route = Routes.vodDetail(vodId))
            }
            composer.updateRememberedValue(value)
            vodCallback = value
        } else {
            // The cast relies on this slot having been written only with this block's own (Int) ->
            // Unit.
            vodCallback = vodSlot as (Int) -> Unit
        }
        val onOpenVod = vodCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425043362)
        val seriesNavChanged = composer.changedInstance(nav)
        val seriesSlot = composer.rememberedValue()
        var seriesCallback: ((Int) -> Unit)? = null
        if (seriesNavChanged || seriesSlot === Composer.Companion.Empty) {
            val value = fun(seriesId: Int) {
                nav.navigate(route = Routes.seriesDetail(seriesId))
            }
            composer.updateRememberedValue(value)
            seriesCallback = value
        } else {
            seriesCallback = seriesSlot as (Int) -> Unit
        }
        val onOpenSeries = seriesCallback
        composer.endReplaceGroup()
        // Stream id and name are both forwarded to Routes.catchup, so the stored lambda takes two
        // arguments, unlike the single-id detail callbacks above.
        composer.startReplaceGroup(-1425040379)
        val catchupNavChanged = composer.changedInstance(nav)
        val catchupSlot = composer.rememberedValue()
        var catchupCallback: ((Int, String) -> Unit)? = null
        if (catchupNavChanged || catchupSlot === Composer.Companion.Empty) {
            val value = fun(streamID: Int, name: String) {
                nav.navigate(route = Routes.catchup(streamID, name))
            }
            composer.updateRememberedValue(value)
            catchupCallback = value
        } else {
            catchupCallback = catchupSlot as (Int, String) -> Unit
        }
        val onOpenCatchup = catchupCallback
        composer.endReplaceGroup()
        // From here on every block navigates to a fixed string route with no argument, so each
        // lambda differs only in its route and in which nav it captured.
        composer.startReplaceGroup(-1425037135)
        val multiViewNavChanged = composer.changedInstance(nav)
        val multiViewSlot = composer.rememberedValue()
        var multiViewCallback: (() -> Unit)? = null
        if (multiViewNavChanged || multiViewSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "multiview")
            }
            composer.updateRememberedValue(value)
            multiViewCallback = value
        } else {
            multiViewCallback = multiViewSlot as () -> Unit
        }
        val onOpenMultiView = multiViewCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425034643)
        val guideNavChanged = composer.changedInstance(nav)
        val guideSlot = composer.rememberedValue()
        var guideCallback: (() -> Unit)? = null
        if (guideNavChanged || guideSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "guide")
            }
            composer.updateRememberedValue(value)
            guideCallback = value
        } else {
            guideCallback = guideSlot as () -> Unit
        }
        val onOpenGuide = guideCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425032110)
        val recordingsNavChanged = composer.changedInstance(nav)
        val recordingsSlot = composer.rememberedValue()
        var recordingsCallback: (() -> Unit)? = null
        if (recordingsNavChanged || recordingsSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "recordings")
            }
            composer.updateRememberedValue(value)
            recordingsCallback = value
        } else {
            recordingsCallback = recordingsSlot as () -> Unit
        }
        val onOpenRecordings = recordingsCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425029455)
        val downloadsNavChanged = composer.changedInstance(nav)
        val downloadsSlot = composer.rememberedValue()
        var downloadsCallback: (() -> Unit)? = null
        if (downloadsNavChanged || downloadsSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "downloads")
            }
            composer.updateRememberedValue(value)
            downloadsCallback = value
        } else {
            downloadsCallback = downloadsSlot as () -> Unit
        }
        val onOpenDownloads = downloadsCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425027029)
        val vpnNavChanged = composer.changedInstance(nav)
        val vpnSlot = composer.rememberedValue()
        var vpnCallback: (() -> Unit)? = null
        if (vpnNavChanged || vpnSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "vpn")
            }
            composer.updateRememberedValue(value)
            vpnCallback = value
        } else {
            vpnCallback = vpnSlot as () -> Unit
        }
        val onOpenVpn = vpnCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425024756)
        val appsNavChanged = composer.changedInstance(nav)
        val appsSlot = composer.rememberedValue()
        var appsCallback: (() -> Unit)? = null
        if (appsNavChanged || appsSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "apps")
            }
            composer.updateRememberedValue(value)
            appsCallback = value
        } else {
            appsCallback = appsSlot as () -> Unit
        }
        val onOpenApps = appsCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425022320)
        val accountsNavChanged = composer.changedInstance(nav)
        val accountsSlot = composer.rememberedValue()
        var accountsCallback: (() -> Unit)? = null
        if (accountsNavChanged || accountsSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "accounts")
            }
            composer.updateRememberedValue(value)
            accountsCallback = value
        } else {
            accountsCallback = accountsSlot as () -> Unit
        }
        val onOpenAccounts = accountsCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425019727)
        val remindersNavChanged = composer.changedInstance(nav)
        val remindersSlot = composer.rememberedValue()
        var remindersCallback: (() -> Unit)? = null
        if (remindersNavChanged || remindersSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "reminders")
            }
            composer.updateRememberedValue(value)
            remindersCallback = value
        } else {
            remindersCallback = remindersSlot as () -> Unit
        }
        val onOpenReminders = remindersCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425017070)
        val categoriesNavChanged = composer.changedInstance(nav)
        val categoriesSlot = composer.rememberedValue()
        var categoriesCallback: (() -> Unit)? = null
        if (categoriesNavChanged || categoriesSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "categories")
            }
            composer.updateRememberedValue(value)
            categoriesCallback = value
        } else {
            categoriesCallback = categoriesSlot as () -> Unit
        }
        val onOpenCategories = categoriesCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425014514)
        val searchNavChanged = composer.changedInstance(nav)
        val searchSlot = composer.rememberedValue()
        var searchCallback: (() -> Unit)? = null
        if (searchNavChanged || searchSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "search")
            }
            composer.updateRememberedValue(value)
            searchCallback = value
        } else {
            searchCallback = searchSlot as () -> Unit
        }
        val onOpenSearch = searchCallback
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425012082)
        val sportsNavChanged = composer.changedInstance(nav)
        val sportsSlot = composer.rememberedValue()
        var sportsCallback: (() -> Unit)? = null
        if (sportsNavChanged || sportsSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "sports")
            }
            composer.updateRememberedValue(value)
            sportsCallback = value
        } else {
            sportsCallback = sportsSlot as () -> Unit
        }
        val onOpenSports = sportsCallback
        composer.endReplaceGroup()
        // This callback is handed to HomeScreen as onSwitchProfile, so switching profile opens the
        // "profiles" route.
        composer.startReplaceGroup(-1425009552)
        val profilesNavChanged = composer.changedInstance(nav)
        val profilesSlot = composer.rememberedValue()
        var profilesCallback: (() -> Unit)? = null
        if (profilesNavChanged || profilesSlot === Composer.Companion.Empty) {
            val value = fun() {
                nav.navigate(route = "profiles")
            }
            composer.updateRememberedValue(value)
            profilesCallback = value
        } else {
            profilesCallback = profilesSlot as () -> Unit
        }
        val onOpenProfiles = profilesCallback
        composer.endReplaceGroup()
        // This callback is handed to HomeScreen as onLoggedOut, not under a server-switch name.
        composer.startReplaceGroup(-1425006917)
        val switchServerNavChanged = composer.changedInstance(nav)
        val switchServerSlot = composer.rememberedValue()
        var switchServerCallback: (() -> Unit)? = null
        if (switchServerNavChanged || switchServerSlot === Composer.Companion.Empty) {
            val value = fun() {
                // popUpTo with inclusive removes the "home" entry and everything above it before
                // "login" is pushed, so pressing back on the login screen does not return to home.
                nav.navigate(route = "login") {
                    popUpTo("home") { inclusive = true }
                }
            }
            composer.updateRememberedValue(value)
            switchServerCallback = value
        } else {
            switchServerCallback = switchServerSlot as () -> Unit
        }
        val onSwitchServer = switchServerCallback
        composer.endReplaceGroup()
        // Parameter names differ from the local names in places (onOpenMultiView to
        // onOpenMultiview, onOpenProfiles to onSwitchProfile, onSwitchServer to onLoggedOut), so
        // check the mapping here before renaming either side.
        HomeScreen(onOpenPlayer = openPlayer, onOpenVod = onOpenVod, onOpenSeries = onOpenSeries, onOpenCatchup = onOpenCatchup, onOpenMultiview = onOpenMultiView, onOpenGuide = onOpenGuide, onOpenRecordings = onOpenRecordings, onOpenDownloads = onOpenDownloads, onOpenVpn = onOpenVpn, onOpenApps = onOpenApps, onOpenAccounts = onOpenAccounts, onOpenReminders = onOpenReminders, onOpenCategories = onOpenCategories, onOpenSearch = onOpenSearch, onOpenSports = onOpenSports, onSwitchProfile = onOpenProfiles, onLoggedOut = onSwitchServer)
        // Closes the trace section opened at the top only if tracing is still active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
