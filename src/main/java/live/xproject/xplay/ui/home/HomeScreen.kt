/*
 * Builds the home screen: a header row with the logo, an optional news ticker and sports, refresh
 * and search buttons, then a tab strip, three banners and the content of the selected tab. The
 * selection is an index into Tab.entries held in saveable state. TopTabs writes the index, while a
 * back press on a non-first tab or a launcher home press sets it to 0. A saveable state holder
 * keyed by that index keeps each tab's saved UI state while another tab is shown. On the first
 * tab, back must be pressed twice within 2.5 seconds to finish the activity, except when the app
 * is the default home; BottomBar draws the same tabs as a bottom strip with the same selection
 * callback.
 */
package live.xproject.xplay.ui.home

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.SyncManager
import live.xproject.xplay.ui.components.NewsTicker
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.live.LiveScreen
import live.xproject.xplay.ui.mylist.MyListScreen
import live.xproject.xplay.ui.series.SeriesScreen
import live.xproject.xplay.ui.settings.SettingsScreen
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.vod.VodScreen

/**
 * Every parameter is a navigation callback, passed to a header button or forwarded to the tab
 * screens; the screen itself only changes its own tab index.
 */
@Composable
fun HomeScreen(
    onOpenPlayer: () -> Unit,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenCatchup: (Int, String) -> Unit,
    onOpenMultiview: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenVpn: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenCategories: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSports: () -> Unit,
    onSwitchProfile: () -> Unit,
    onLoggedOut: () -> Unit
) {
    val context = LocalContext.current
    // Index into Tab.entries, read directly at the content switch, so any value written here must
    // be a valid ordinal; rememberSaveable keeps the chosen tab across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, so the two-press exit state starts disarmed again after recreation.
    var armedToExit by remember { mutableStateOf(false) }
    // The two handlers have opposite enabled conditions, so exactly one of them takes each back
    // press; from any other tab, back returns to the first tab and disarms a pending exit.
    BackHandler(enabled = tab != 0) { tab = 0; armedToExit = false }
    BackHandler(enabled = tab == 0) {
        // When installed as the default launcher, back never leaves home.
        if (Launcher.isDefaultHome(context)) return@BackHandler
        // A second press while armed finishes the activity; if the context is not an Activity, the
        // cast yields null and nothing happens.
        if (armedToExit) (context as? Activity)?.finish()
        else { armedToExit = true; Toast.makeText(context, "Press back again to leave", Toast.LENGTH_SHORT).show() }
    }
    // Home button (re)tap while installed as the launcher -> reset to the
    // Live TV home instead of back-stepping through stale screens.
    val homePress by Launcher.homePresses.collectAsStateWithLifecycle()
    // Seeded with the current press count so presses that happened before this screen appeared are
    // ignored, and saved so recreation does not replay them; e.g. count 3 on entry gives 3, a new
    // press makes 4 > 3, which selects tab 0 and stores 4.
    var homeHandled by rememberSaveable { mutableLongStateOf(Launcher.homePresses.value.toLong()) }
    // Keyed on the count, so the effect reruns on every change and acts only when the count
    // exceeds the last handled value.
    LaunchedEffect(homePress) {
        if (homePress.toLong() > homeHandled) { tab = 0; homeHandled = homePress.toLong() }
    }
    // Holds saved state separately for each tab index.
    val holder = rememberSaveableStateHolder()
    // When arming happens, waits 2500 ms and then disarms; a change of the key cancels the pending
    // wait, so disarming early leaves nothing running.
    LaunchedEffect(armedToExit) { if (armedToExit) { delay(2500); armedToExit = false } }

    // Start background sync
    LaunchedEffect(Unit) { SyncManager.start() }

    // Drives the TV padding and the larger 52 dp buttons with 27 dp icons.
    val tv = isTv()
    Column(
        Modifier.fillMaxSize().background(XBg).statusBarsPadding()
            .then(if (tv) Modifier.padding(horizontal = 28.dp, vertical = 16.dp) else Modifier)
    ) {
        // Brand header with news ticker filling the remaining width.
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            XPlayLogo(
                Modifier.widthIn(max = 240.dp),
                size = 44.dp,
                fontSize = 22.sp
            )
            Spacer(Modifier.width(12.dp))
            val rssUrl = BrandState.rssUrl
            val rssText = BrandState.rssText
            // With neither a feed URL nor text, an empty weighted spacer takes the free width so
            // the buttons still sit at the right edge.
            if (rssUrl == null && rssText == null) {
                Spacer(Modifier.weight(1f))
            } else {
                NewsTicker(rssUrl, rssText, Modifier.weight(1f))
            }
            Spacer(Modifier.width(10.dp))
            // Sports shortcut, shown when the brand enables it.
            if (BrandState.sportsOn) {
                // Same 11 dp rounded box as the refresh and search buttons.
                Box(
                    Modifier.size(if (tv) 52.dp else 42.dp).clip(RoundedCornerShape(11.dp))
                        .background(XSurface).tvFocusBorder(11).clickable(onClick = onOpenSports),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.SportsSoccer, stringResource(R.string.sports_title),
                        Modifier.size(if (tv) 27.dp else 22.dp), tint = XBlue)
                }
                Spacer(Modifier.width(8.dp))
            }
            // Manual refresh
            Box(
                Modifier.size(if (tv) 52.dp else 42.dp).clip(RoundedCornerShape(11.dp))
                    .background(XSurface).tvFocusBorder(11)
                    .clickable {
                        // Signals a refresh at once on the main thread. The prefs object is read
                        // before leaving it, and marking the time runs on IO in a fresh scope that
                        // is not tied to this composition, so it can finish after the screen is
                        // gone.
                        RefreshBus.bump()
                        val ap = ServiceLocator.appPrefs
                        CoroutineScope(Dispatchers.IO).launch {
                            markRefreshed(ap)
                        }
                        // The toast appears immediately and does not wait for the refresh or the
                        // IO write.
                        Toast.makeText(context, "Refreshing", Toast.LENGTH_SHORT).show()
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Refresh, "Refresh", Modifier.size(if (tv) 27.dp else 22.dp), tint = XBlue)
            }
            Spacer(Modifier.width(8.dp))
            // Search
            Box(
                Modifier.size(if (tv) 52.dp else 42.dp).clip(RoundedCornerShape(11.dp))
                    .background(XSurface).tvFocusBorder(11).clickable(onClick = onOpenSearch),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Search, "Search", Modifier.size(if (tv) 27.dp else 22.dp), tint = XBlue)
            }
        }
        // The only writer of the tab index besides the back and home-press handlers.
        TopTabs(tab) { tab = it }
        UpdateBanner()
        TrialBanner()
        ExpiryBanner()
        // Weight 1 gives the tab content all the height left after the header, the tabs and the
        // banners.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Keying by index means returning to a tab restores the rememberSaveable values it
            // saved while it was shown.
            holder.SaveableStateProvider(tab) {
                // An exhaustive when over the enum; the order of the entries defines which screen
                // each stored index opens.
                when (Tab.entries[tab]) {
                    Tab.LIVE -> LiveScreen(onOpenPlayer, onOpenCatchup, onOpenMultiview, onOpenGuide)
                    Tab.VOD -> VodScreen(onOpenVod, onOpenPlayer)
                    Tab.SERIES -> SeriesScreen(onOpenSeries)
                    Tab.MYLIST -> MyListScreen(onOpenPlayer, onOpenVod, onOpenSeries, onOpenRecordings, onOpenDownloads)
                    Tab.SETTINGS -> SettingsScreen(onSwitchProfile, onOpenVpn, onOpenApps, onOpenAccounts, onOpenReminders, onOpenCategories, onLoggedOut)
                }
            }
        }
    }
}

/**
 * Draws one equal-width button per Tab entry, highlights the one whose index equals selected, and
 * reports clicks as indices.
 */
@Composable
private fun TopTabs(selected: Int, onSelect: (Int) -> Unit) {
    val tv = isTv()
    // On TV, the selected tab takes focus initially.
    val firstReq = remember { FocusRequester() }
    // Runs once per value of tv rather than on each selection change, so only the tab selected at
    // first composition gets focus; runCatching absorbs the exception requestFocus throws if the
    // requester is not attached yet.
    LaunchedEffect(tv) { if (tv) runCatching { firstReq.requestFocus() } }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The index i passed to onSelect is the same ordinal the caller uses with Tab.entries.
        Tab.entries.forEachIndexed { i, t ->
            val sel = i == selected
            val lbl = stringResource(t.labelRes)
            Row(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (sel) XBlue else XSurface)
                    .tvFocusBorder(12)
                    .then(if (sel) Modifier.focusRequester(firstReq) else Modifier)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 4.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // White on the blue selected fill, muted on the surface color otherwise.
                Icon(t.icon, lbl, Modifier.size(20.dp), tint = if (sel) Color.White else XMuted)
                Spacer(Modifier.width(6.dp))
                // Limited to one line because the equal weights leave each label a fixed share of
                // the width.
                Text(lbl, color = if (sel) Color.White else XMuted, fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/**
 * Spreads the same tabs evenly along a bottom strip padded for the navigation bar, reporting
 * clicks as indices like TopTabs.
 */
@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(XSurface).navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Tab.entries.forEachIndexed { i, t ->
            val sel = i == selected
            val lbl = stringResource(t.labelRes)
            Column(
                Modifier.clip(RoundedCornerShape(14.dp)).tvFocusBorder(14).clickable { onSelect(i) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon in a filled rounded box when selected, label below.
                Box(
                    Modifier.size(if (sel) 42.dp else 40.dp)
                        .background(if (sel) XBlue else Color.Transparent, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The label doubles as the icon's content description.
                    Icon(
                        imageVector = t.icon, contentDescription = lbl,
                        modifier = Modifier.size(24.dp),
                        tint = if (sel) Color.White else XMuted
                    )
                }
                // Gap between the icon box and the label below it.
                Spacer(Modifier.height(3.dp))
                Text(
                    text = lbl,
                    color = if (sel) Color.White else XMuted,
                    fontSize = 11.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
