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
import live.xproject.xplay.ui.navigation.Routes

/**
 * Screen for the home route. openPlayer passes through unchanged. Every other HomeScreen callback
 * is built here as a navigation call and remembered against nav.
 */
internal class HomeDestination(
    private val openPlayer: () -> kotlin.Unit,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val composer = currentComposer
        val changed = 0
        // The trace start and the traceEventEnd at the bottom are both gated on the same check, so
        // they stay paired around the whole body.
        if (isTraceInProgress()) {
            traceEventStart(-136593298, changed, -1, "live.xproject.xplay.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:370)")
        }
        // openPlayer is not remembered here. Its stability depends on the caller that supplied it.
        val tmp0_openPlayer = openPlayer
        // Each callback has its own start/end replace group with a distinct key, so each
        // remembered slot is read only by the block that wrote it. Every start must be matched by
        // endReplaceGroup before the next group opens, or later slots are misread.
        composer.startReplaceGroup(-1425046213)
        val tmp1_cond = composer.changedInstance(nav)
        val tmp2_key = nav
        val tmp3 = composer.rememberedValue()
        var tmp4_rememberResult: kotlin.Function1<kotlin.Int, kotlin.Unit>? = null
        // A new lambda is stored only when nav changes identity or the slot is still empty.
        // Otherwise the stored lambda is reused, so HomeScreen sees the same instance across
        // recompositions.
        if (tmp1_cond || tmp3 === Composer.Companion.Empty) {
            val value = fun(vodId: kotlin.Int) {
                tmp2_key.navigate(route = Routes.vodDetail(vodId))
            }
            composer.updateRememberedValue(value)
            tmp4_rememberResult = value
        } else {
            // This unchecked cast relies on the slot holding this block's own Function1. If the
            // groups are reordered or merged without new keys, it can fail at runtime.
            tmp4_rememberResult = tmp3 as kotlin.Function1<kotlin.Int, kotlin.Unit>
        }
        val tmp5_onOpenVod = tmp4_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425043362)
        val tmp6_cond = composer.changedInstance(nav)
        val tmp7_key = nav
        val tmp8 = composer.rememberedValue()
        var tmp9_rememberResult: kotlin.Function1<kotlin.Int, kotlin.Unit>? = null
        if (tmp6_cond || tmp8 === Composer.Companion.Empty) {
            val value = fun(seriesId: kotlin.Int) {
                tmp7_key.navigate(route = Routes.seriesDetail(seriesId))
            }
            composer.updateRememberedValue(value)
            tmp9_rememberResult = value
        } else {
            tmp9_rememberResult = tmp8 as kotlin.Function1<kotlin.Int, kotlin.Unit>
        }
        val tmp10_onOpenSeries = tmp9_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425040379)
        val tmp11_cond = composer.changedInstance(nav)
        val tmp12_key = nav
        val tmp13 = composer.rememberedValue()
        var tmp14_rememberResult: kotlin.Function2<kotlin.Int, kotlin.String, kotlin.Unit>? = null
        if (tmp11_cond || tmp13 === Composer.Companion.Empty) {
            // Both the stream id and the name go into the catchup route, so the target screen
            // receives the name without looking it up.
            val value = fun(streamID: kotlin.Int, name: kotlin.String) {
                tmp12_key.navigate(route = Routes.catchup(streamID, name))
            }
            composer.updateRememberedValue(value)
            tmp14_rememberResult = value
        } else {
            tmp14_rememberResult = tmp13 as kotlin.Function2<kotlin.Int, kotlin.String, kotlin.Unit>
        }
        val tmp15_onOpenCatchup = tmp14_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425037135)
        val tmp16_cond = composer.changedInstance(nav)
        val tmp17_key = nav
        val tmp18 = composer.rememberedValue()
        var tmp19_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp16_cond || tmp18 === Composer.Companion.Empty) {
            val value = fun() {
                // No options are set, so each call pushes a new entry, even when multiview is
                // already on top. The plain routes below behave the same way.
                tmp17_key.navigate(route = "multiview")
            }
            composer.updateRememberedValue(value)
            tmp19_rememberResult = value
        } else {
            tmp19_rememberResult = tmp18 as kotlin.Function0<kotlin.Unit>
        }
        val tmp20_onOpenMultiView = tmp19_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425034643)
        val tmp21_cond = composer.changedInstance(nav)
        val tmp22_key = nav
        val tmp23 = composer.rememberedValue()
        var tmp24_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp21_cond || tmp23 === Composer.Companion.Empty) {
            val value = fun() {
                tmp22_key.navigate(route = "guide")
            }
            composer.updateRememberedValue(value)
            tmp24_rememberResult = value
        } else {
            tmp24_rememberResult = tmp23 as kotlin.Function0<kotlin.Unit>
        }
        val tmp25_onOpenGuide = tmp24_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425032110)
        val tmp26_cond = composer.changedInstance(nav)
        val tmp27_key = nav
        val tmp28 = composer.rememberedValue()
        var tmp29_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp26_cond || tmp28 === Composer.Companion.Empty) {
            val value = fun() {
                tmp27_key.navigate(route = "recordings")
            }
            composer.updateRememberedValue(value)
            tmp29_rememberResult = value
        } else {
            tmp29_rememberResult = tmp28 as kotlin.Function0<kotlin.Unit>
        }
        val tmp30_onOpenRecordings = tmp29_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425029455)
        val tmp31_cond = composer.changedInstance(nav)
        val tmp32_key = nav
        val tmp33 = composer.rememberedValue()
        var tmp34_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp31_cond || tmp33 === Composer.Companion.Empty) {
            val value = fun() {
                tmp32_key.navigate(route = "downloads")
            }
            composer.updateRememberedValue(value)
            tmp34_rememberResult = value
        } else {
            tmp34_rememberResult = tmp33 as kotlin.Function0<kotlin.Unit>
        }
        val tmp35_onOpenDownloads = tmp34_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425027029)
        val tmp36_cond = composer.changedInstance(nav)
        val tmp37_key = nav
        val tmp38 = composer.rememberedValue()
        var tmp39_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp36_cond || tmp38 === Composer.Companion.Empty) {
            val value = fun() {
                tmp37_key.navigate(route = "vpn")
            }
            composer.updateRememberedValue(value)
            tmp39_rememberResult = value
        } else {
            tmp39_rememberResult = tmp38 as kotlin.Function0<kotlin.Unit>
        }
        val tmp40_onOpenVpn = tmp39_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425024756)
        val tmp41_cond = composer.changedInstance(nav)
        val tmp42_key = nav
        val tmp43 = composer.rememberedValue()
        var tmp44_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp41_cond || tmp43 === Composer.Companion.Empty) {
            val value = fun() {
                tmp42_key.navigate(route = "apps")
            }
            composer.updateRememberedValue(value)
            tmp44_rememberResult = value
        } else {
            tmp44_rememberResult = tmp43 as kotlin.Function0<kotlin.Unit>
        }
        val tmp45_onOpenApps = tmp44_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425022320)
        val tmp46_cond = composer.changedInstance(nav)
        val tmp47_key = nav
        val tmp48 = composer.rememberedValue()
        var tmp49_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp46_cond || tmp48 === Composer.Companion.Empty) {
            val value = fun() {
                tmp47_key.navigate(route = "accounts")
            }
            composer.updateRememberedValue(value)
            tmp49_rememberResult = value
        } else {
            tmp49_rememberResult = tmp48 as kotlin.Function0<kotlin.Unit>
        }
        val tmp50_onOpenAccounts = tmp49_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425019727)
        val tmp51_cond = composer.changedInstance(nav)
        val tmp52_key = nav
        val tmp53 = composer.rememberedValue()
        var tmp54_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp51_cond || tmp53 === Composer.Companion.Empty) {
            val value = fun() {
                tmp52_key.navigate(route = "reminders")
            }
            composer.updateRememberedValue(value)
            tmp54_rememberResult = value
        } else {
            tmp54_rememberResult = tmp53 as kotlin.Function0<kotlin.Unit>
        }
        val tmp55_onOpenReminders = tmp54_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425017070)
        val tmp56_cond = composer.changedInstance(nav)
        val tmp57_key = nav
        val tmp58 = composer.rememberedValue()
        var tmp59_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp56_cond || tmp58 === Composer.Companion.Empty) {
            val value = fun() {
                tmp57_key.navigate(route = "categories")
            }
            composer.updateRememberedValue(value)
            tmp59_rememberResult = value
        } else {
            tmp59_rememberResult = tmp58 as kotlin.Function0<kotlin.Unit>
        }
        val tmp60_onOpenCategories = tmp59_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425014514)
        val tmp61_cond = composer.changedInstance(nav)
        val tmp62_key = nav
        val tmp63 = composer.rememberedValue()
        var tmp64_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp61_cond || tmp63 === Composer.Companion.Empty) {
            val value = fun() {
                tmp62_key.navigate(route = "search")
            }
            composer.updateRememberedValue(value)
            tmp64_rememberResult = value
        } else {
            tmp64_rememberResult = tmp63 as kotlin.Function0<kotlin.Unit>
        }
        val tmp65_onOpenSearch = tmp64_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425012082)
        val tmp66_cond = composer.changedInstance(nav)
        val tmp67_key = nav
        val tmp68 = composer.rememberedValue()
        var tmp69_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp66_cond || tmp68 === Composer.Companion.Empty) {
            val value = fun() {
                tmp67_key.navigate(route = "sports")
            }
            composer.updateRememberedValue(value)
            tmp69_rememberResult = value
        } else {
            tmp69_rememberResult = tmp68 as kotlin.Function0<kotlin.Unit>
        }
        val tmp70_onOpenSports = tmp69_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425009552)
        val tmp71_cond = composer.changedInstance(nav)
        val tmp72_key = nav
        val tmp73 = composer.rememberedValue()
        var tmp74_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp71_cond || tmp73 === Composer.Companion.Empty) {
            val value = fun() {
                // Home stays under profiles. Profiles later pops itself and reuses this home entry
                // through launchSingleTop.
                tmp72_key.navigate(route = "profiles")
            }
            composer.updateRememberedValue(value)
            tmp74_rememberResult = value
        } else {
            tmp74_rememberResult = tmp73 as kotlin.Function0<kotlin.Unit>
        }
        val tmp75_onOpenProfiles = tmp74_rememberResult
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1425006917)
        val tmp76_cond = composer.changedInstance(nav)
        val tmp77_key = nav
        val tmp78 = composer.rememberedValue()
        var tmp79_rememberResult: kotlin.Function0<kotlin.Unit>? = null
        if (tmp76_cond || tmp78 === Composer.Companion.Empty) {
            val value = fun() {
                // Switching server goes to login and pops home inclusively, clearing home and
                // everything above it, so Back from login cannot return to home. There is no
                // launchSingleTop here.
                tmp77_key.navigate(route = "login") {
                    popUpTo("home") { inclusive = true }
                }
            }
            composer.updateRememberedValue(value)
            tmp79_rememberResult = value
        } else {
            tmp79_rememberResult = tmp78 as kotlin.Function0<kotlin.Unit>
        }
        val tmp80_onSwitchServer = tmp79_rememberResult
        composer.endReplaceGroup()
        live.xproject.xplay.ui.home.HomeScreen(onOpenPlayer = tmp0_openPlayer, onOpenVod = tmp5_onOpenVod, onOpenSeries = tmp10_onOpenSeries, onOpenCatchup = tmp15_onOpenCatchup, onOpenMultiview = tmp20_onOpenMultiView, onOpenGuide = tmp25_onOpenGuide, onOpenRecordings = tmp30_onOpenRecordings, onOpenDownloads = tmp35_onOpenDownloads, onOpenVpn = tmp40_onOpenVpn, onOpenApps = tmp45_onOpenApps, onOpenAccounts = tmp50_onOpenAccounts, onOpenReminders = tmp55_onOpenReminders, onOpenCategories = tmp60_onOpenCategories, onOpenSearch = tmp65_onOpenSearch, onOpenSports = tmp70_onOpenSports, onSwitchProfile = tmp75_onOpenProfiles, onLoggedOut = tmp80_onSwitchServer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
