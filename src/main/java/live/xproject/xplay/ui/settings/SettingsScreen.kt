/*
 * Builds the app's settings screen as one vertically scrolling column of cards, then places the
 * PIN, adult-content and recording-storage dialogs after it, each shown while its flag is set. The
 * screen collects preferences and profile data as lifecycle-aware Compose state from services
 * taken from ServiceLocator, and every tap launches a coroutine that writes a new value back, so a
 * control changes only when its flow emits again. On TV, refocus flags drive LaunchedEffect blocks
 * that return D-pad focus to a chosen row after a dialog closes. Top-level helpers repeat the same
 * state writes and coroutine launches as plain functions over MutableState and State. UpdateCard,
 * SupportRow, PrefToggle and InfoCard are the reusable cards the column is built from.
 */
package live.xproject.xplay.ui.settings

import android.app.Activity
import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.SwitchAccount
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.SdStorage
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material.icons.rounded.Logout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.res.stringResource
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.core.LocaleManager
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.prefs.RecVolume
import live.xproject.xplay.ui.components.MasterPinDialog
import live.xproject.xplay.ui.components.SetPinDialog
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated
import live.xproject.xplay.R
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.prefs.AppPrefs
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.setBrandAccent
import kotlin.math.abs
import androidx.compose.material.icons.rounded.SystemUpdate
import live.xproject.xplay.core.UpdateManager
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.SupportAgent
import live.xproject.xplay.ui.components.openSupportLink
import live.xproject.xplay.ui.components.supportLabel
import live.xproject.xplay.ui.components.supportLink
import live.xproject.xplay.ui.components.SupportDialog

/** Dostupni jezici: "" = prati sistem (default), ostalo = UI locale. */
private val languageOptions = listOf(
    "" to R.string.lang_system,
    "en" to R.string.lang_english,
    "bs" to R.string.lang_bosnian,
    "es" to R.string.lang_spanish,
    "de" to R.string.lang_german,
)

/**
 * Settings screen composable. The seven callbacks are only passed through: rows hand off to them
 * for navigation, and onLoggedOut goes to the logout helper. Everything else is read from and
 * written to the ServiceLocator stores inside the composable.
 */
@Composable
fun SettingsScreen(
    onSwitchProfile: () -> Unit,
    onOpenVpn: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenCategories: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // These are read from ServiceLocator on every recomposition. The scope is tied to this
    // composition, so a write still running when the screen leaves composition is cancelled with
    // it.
    val xtream = ServiceLocator.xtream
    val profiles = ServiceLocator.profiles
    val prefs = ServiceLocator.appPrefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each preference is collected with an initial value that is shown until the stored flow first
    // emits, so for a moment the switches show these defaults. Collection pauses while the
    // lifecycle is below STARTED.
    val autostart by prefs.autostart.collectAsStateWithLifecycle(initialValue = false)
    val refreshOnOpen by prefs.refreshOnOpen.collectAsStateWithLifecycle(initialValue = false)
    // The live-preview default comes from prefs.previewDefault rather than a literal, so the first
    // frame matches whatever default the prefs object reports.
    val livePreview by prefs.livePreview.collectAsStateWithLifecycle(initialValue = prefs.previewDefault)
    val themeAccent by prefs.themeAccent.collectAsStateWithLifecycle(initialValue = "")
    val adultAllowed by prefs.adultAllowed.collectAsStateWithLifecycle(initialValue = false)
    // "exo" as the initial value makes the engine row read ExoPlayer until the stored engine
    // arrives.
    val playerEngine by prefs.playerEngine.collectAsStateWithLifecycle(initialValue = "exo")
    // 24 as the initial value highlights the 24h chip until the stored interval is emitted.
    val refreshHours by prefs.refreshHours.collectAsStateWithLifecycle(initialValue = 24)
    val externalPlayer by prefs.externalPlayer.collectAsStateWithLifecycle(initialValue = false)
    val textScale by prefs.textScale.collectAsStateWithLifecycle(initialValue = 1.0f)
    val subScale by prefs.subScale.collectAsStateWithLifecycle(initialValue = 1.0f)
    val subtitleLang by prefs.subtitleLang.collectAsStateWithLifecycle(initialValue = "off")
    // The two master-PIN dialogs compare entered digits against this collected value, which stays
    // "" until the flow emits.
    val masterPin by profiles.masterPin.collectAsStateWithLifecycle(initialValue = "")
    // These flags are kept with remember, not rememberSaveable, so they reset whenever the
    // activity is recreated, for example after a language change.
    var askAdultPin by remember { mutableStateOf(false) }
    // Stays null until accountInfo succeeds. While it is null, the status, expiry and connection
    // cards are not drawn.
    var userInfo by remember { mutableStateOf<UserInfo?>(null) }
    var langOpen by remember { mutableStateOf(false) }
    var showSetPin by remember { mutableStateOf(false) }
    // Gdje se spašavaju snimci (USB/SD).
    val recVolume by prefs.recVolume.collectAsStateWithLifecycle(initialValue = null)
    // Set by the storage row and cleared by both RecStorageDialog callbacks.
    var showRecDialog by remember { mutableStateOf(false) }
    // Stays null until volumes() first returns, and the storage row's labels treat null as "not
    // loaded yet".
    var recVols by remember { mutableStateOf<List<RecVolume>?>(null) }
    // Keyed on showRecDialog, so the list loads at first composition and again each time the
    // dialog opens or closes. The dialog gets a fresh list, and the free space shown on the row is
    // refreshed after a choice.
    LaunchedEffect(showRecDialog) { recVols = ServiceLocator.recordings.volumes() }

    // Read once here and captured by the dialog callbacks, which request refocus only on TV.
    val tv = isTv()
    // Attached to the storage row through focusRequester so focus can be sent back to it.
    val recRowFocus = remember { FocusRequester() }
    // Acts as a one-shot trigger: callbacks set it to true, and the effect below consumes it.
    var recRefocus by remember { mutableStateOf(false) }
    // Brings TV focus back to the storage row after its dialog closes.
    LaunchedEffect(recRefocus) {
        // The effect resets the flag after use so the next true is a real change that restarts the
        // effect. The restart caused by the reset to false is a no-op because of this guard.
        if (recRefocus) {
            // requestFocus throws when the requester is not yet attached to a laid-out node.
            // runCatching drops that failure instead of crashing.
            runCatching { recRowFocus.requestFocus() }
            recRefocus = false
        }
    }

    // Both start empty or "main", so the name and kids lookups below run against an empty list
    // until the profile flows emit.
    val profileList by profiles.profiles.collectAsStateWithLifecycle(initialValue = emptyList())
    val activeId by profiles.activeId.collectAsStateWithLifecycle(initialValue = "main")
    val masterPinEnabled by profiles.masterPinEnabled.collectAsStateWithLifecycle(initialValue = false)
    // With no profile matching activeId, including while the list is still empty, the name falls
    // back to "Main". For example, activeId "main" with an empty list gives "Main".
    val activeName = profileList.firstOrNull { it.id == activeId }?.name ?: "Main"
    // The comparison with true turns a missing profile (null) into false, so the PIN and adult
    // rows show until a kids profile is confirmed.
    val activeKids = profileList.firstOrNull { it.id == activeId }?.isKids == true
    var showDisablePin by remember { mutableStateOf(false) }
    // There are two separate requesters because the PIN-dialog refocus target depends on whether
    // the active profile is a kids profile.
    val pinRowFocus = remember { FocusRequester() }
    val profileRowFocus = remember { FocusRequester() }
    var pinRefocus by remember { mutableStateOf(false) }
    // Kids profiles have no PIN row, so focus goes back to the profile row instead.
    LaunchedEffect(pinRefocus) {
        if (pinRefocus) {
            // activeKids is read when the effect runs, so the target follows the profile state at
            // that moment.
            runCatching { (if (activeKids) profileRowFocus else pinRowFocus).requestFocus() }
            pinRefocus = false
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. The network call runs on IO, and
    // any exception is caught by runCatching and ignored, which leaves userInfo null and hides the
    // account cards.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { xtream.accountInfo() } }
            .onSuccess { userInfo = it }
    }

    // Read on every composition from LocaleManager rather than from a flow. A new choice shows up
    // only because the activity is recreated after it is saved.
    val currentLang = LocaleManager.getLanguage(context)
    // A stored code that is not in languageOptions, such as "fr", falls back to the
    // system-language label.
    val langLabelRes = languageOptions.firstOrNull { it.first == currentLang }?.second
        ?: R.string.lang_system

    // The padding comes after verticalScroll, so it sits inside the scrolling content and scrolls
    // with it instead of framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        XPlayLogo(modifier = Modifier.padding(vertical = 16.dp), size = 56.dp, fontSize = 30.sp)
        // The update card comes first, then the username and the account details from the
        // provider.
        UpdateCard()
        // The username is taken directly from the repository, so it shows even when accountInfo
        // fails.
        InfoCard(stringResource(R.string.login_username), xtream.currentUsername)
        // Drawn only after accountInfo has succeeded at least once in this composition.
        userInfo?.let { info ->
            InfoCard(stringResource(R.string.settings_status), info.status ?: "-")
            InfoCard(
                stringResource(R.string.settings_expires),
                formatExp(info.expDate, stringResource(R.string.unlimited)),
            )
            // A missing active count reads "0" and a missing maximum reads "-". For example,
            // activeCons "1" with maxConnections null gives "1 / -".
            InfoCard(
                stringResource(R.string.settings_connections),
                "${info.activeCons ?: "0"} / ${info.maxConnections ?: "-"}",
            )
        }
        // SupportRow draws nothing when no support link is configured.
        SupportRow()

        // The Box lets the DropdownMenu anchor to the language row instead of to the whole column.
        Box(Modifier.fillMaxWidth()) {
            // The modifier order shared by the card rows: the outer vertical padding sits outside
            // the background, leaving gaps between cards. The border is drawn on the card, and
            // clickable comes before the inner padding, so the whole card, padding included, takes
            // taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .background(XSurface, RoundedCornerShape(12.dp))
                    .tvFocusBorder(12)
                    .clickable { langOpen = true }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Language, null, Modifier.size(20.dp), tint = XBlue)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.settings_language), color = XMuted, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    stringResource(langLabelRes),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Every entry is offered, including the "" entry that follows the system language.
            DropdownMenu(expanded = langOpen, onDismissRequest = { langOpen = false }) {
                languageOptions.forEach { (code, label) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            langOpen = false
                            if (code != currentLang) {
                                // Picking the active code only closes the menu. Otherwise the
                                // choice is saved first, and then the activity is recreated so
                                // resources reload. recreate runs only when LocalContext is itself
                                // an Activity; the saved code is kept either way.
                                LocaleManager.setLanguage(context, code)
                                (context as? Activity)?.recreate()
                            }
                        },
                    )
                }
            }
        }

        // This row carries profileRowFocus, so PIN dialogs opened from a kids profile can return
        // focus here. A tap only hands off to onSwitchProfile.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .focusRequester(profileRowFocus)
                .clickable(onClick = onSwitchProfile)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.SwitchAccount, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.switch_profile), color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(activeName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // The master-PIN row is left out for kids profiles, and so is the adult toggle further
        // down.
        if (!activeKids) {
            // togglePin reads the stored flag with first() rather than the collected
            // masterPinEnabled, which is false until the flow emits. If the PIN is enabled, the
            // disable dialog asks for the current PIN; otherwise, the set-PIN dialog opens.
            val togglePin: () -> Unit = {
                scope.launch {
                    if (profiles.masterPinEnabled.first()) showDisablePin = true else showSetPin = true
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .background(XSurface, RoundedCornerShape(12.dp))
                    .tvFocusBorder(12)
                    .focusRequester(pinRowFocus)
                    .clickable(onClick = togglePin)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Shield, null, Modifier.size(20.dp), tint = XBlue)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.require_master_pin), color = XMuted, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The switch mirrors the collected flag, but its callback ignores the requested
                // value and goes through togglePin, so it never writes the flag directly. canFocus
                // is false so D-pad focus stays on the row.
                Switch(
                    checked = masterPinEnabled,
                    onCheckedChange = { togglePin() },
                    modifier = Modifier.focusProperties { canFocus = false },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = XBlue),
                )
            }
        }

        // ParentalLock is queried during composition, and the row is drawn only while it reports
        // an unlocked session.
        if (ParentalLock.isUnlocked()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .background(XSurface, RoundedCornerShape(12.dp))
                    .tvFocusBorder(12)
                    .clickable {
                        // The lock is dropped at once. On TV, pinRefocus moves focus to the PIN
                        // row, or to the profile row on kids profiles, rather than leaving it on
                        // this row.
                        ParentalLock.relock()
                        Toast.makeText(context, "Locked again", Toast.LENGTH_SHORT).show()
                        if (tv) pinRefocus = true
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.LockOpen, null, Modifier.size(20.dp), tint = XBlue)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Lock again now", color = XMuted, fontSize = 13.sp)
                    Text(
                        "Locked channels and categories are open because the PIN was entered. They lock again by themselves when you leave the app, or after 4 hours.",
                        color = XMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        // The card itself takes no taps; only the interval chips inside it are clickable.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Refresh, null, Modifier.size(20.dp), tint = XBlue)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Update channels and guide", color = XMuted, fontSize = 13.sp)
                    Text(
                        "Picks up your provider's new channels while the app is open. You do not have to close it and open it again.",
                        color = XMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hours 0 is labelled Off. A chip is highlighted when the stored refreshHours
                // equals its hours, so a stored 12 highlights "12h", and a stored value outside
                // these five highlights none.
                listOf(6 to "6h", 12 to "12h", 24 to "24h", 48 to "48h", 0 to "Off").forEach { (hours, label) ->
                    val selected = refreshHours == hours
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) XBlue else XSurfaceElevated)
                            .tvFocusBorder(9)
                            .clickable { scope.launch { prefs.setRefreshHours(hours) } }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(
                            label,
                            color = if (selected) Color.White else XMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable {
                    // Any engine other than "vlc" counts as ExoPlayer, so the tap writes "vlc"; a
                    // stored "vlc" writes "exo". The choice is made from the collected value at
                    // tap time.
                    scope.launch { prefs.setPlayerEngine(if (playerEngine == "vlc") "exo" else "vlc") }
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Player engine", color = XMuted, fontSize = 13.sp)
                Text("Tap to switch. VLC helps with audio desync on some streams.", color = XMuted, fontSize = 11.sp)
            }
            Text(
                if (playerEngine == "vlc") "VLC" else "ExoPlayer",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // A row tap writes the opposite of the collected value, while the switch writes exactly
        // the value it reports. Both end in the same preference write.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable { scope.launch { prefs.setExternalPlayer(!externalPlayer) } }
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.OpenInNew, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Open in external player", color = XMuted, fontSize = 13.sp)
                Text("Send streams to VLC or MX Player if installed.", color = XMuted, fontSize = 11.sp)
            }
            Switch(
                checked = externalPlayer,
                onCheckedChange = { on -> scope.launch { prefs.setExternalPlayer(on) } },
                modifier = Modifier.focusProperties { canFocus = false },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = XBlue),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable {
                    // The text scale steps up by 0.1 and wraps at 1.3: 1.0, 1.1, 1.2, 1.3, 0.9,
                    // 1.0. Any stored value at or above 1.3 goes to 0.9. The percentage below is
                    // truncated by toInt, so 1.3 shows 130%.
                    scope.launch { prefs.setTextScale(if (textScale >= 1.3f) 0.9f else textScale + 0.1f) }
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.FormatSize, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Text size", Modifier.weight(1f), color = XMuted, fontSize = 13.sp)
            Text(
                "${(textScale * 100).toInt()}%",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable {
                    // The subtitle scale steps by 0.25 and wraps at 1.5: 1.0, 1.25, 1.5, 0.75,
                    // 1.0. These quarter steps are exact in binary floats, so reaching 1.5
                    // compares exactly.
                    scope.launch { prefs.setSubScale(if (subScale >= 1.5f) 0.75f else subScale + 0.25f) }
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Subtitles, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Subtitle size", Modifier.weight(1f), color = XMuted, fontSize = 13.sp)
            Text(
                "${(subScale * 100).toInt()}%",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The system language is taken from the default locale at composition time and lowercased,
        // so "DE" and "de" compare the same.
        val systemLang = Locale.getDefault().language.lowercase()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable {
                    // The cycle is off, en, the system language when it is not English, then off
                    // again. With system language "de": off, en, de, off. With an English system:
                    // off, en, off. Any other stored code goes straight to off.
                    val next = when (subtitleLang) {
                        "off" -> "en"
                        "en" -> if (systemLang != "en") systemLang else "off"
                        else -> "off"
                    }
                    scope.launch { prefs.setSubtitleLang(next) }
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Subtitles, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Subtitles", color = XMuted, fontSize = 13.sp)
                Text("Turn subtitles on automatically when a title has them.", color = XMuted, fontSize = 11.sp)
            }
            // Codes other than off and en are shown by their English display name, so "de" shows
            // as German. If Locale knows no name, the code is shown in upper case.
            val subtitleLabel = when (subtitleLang) {
                "off" -> "Off"
                "en" -> "English"
                else -> Locale(subtitleLang).getDisplayLanguage(Locale.ENGLISH)
                    .ifEmpty { subtitleLang.uppercase() }
            }
            Text(subtitleLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // The Accounts, Categories and Reminders rows only hand off to their navigation callbacks;
        // the chevron marks them as opening another screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable(onClick = onOpenAccounts)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.SwitchAccount, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Accounts", color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = XMuted)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable(onClick = onOpenCategories)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.FilterList, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Categories", color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = XMuted)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable(onClick = onOpenReminders)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.NotificationsActive, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Reminders", color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = XMuted)
        }

        // Each PrefToggle launches a write of the requested state. The switch keeps showing the
        // collected value, so it flips only once the preference flow emits.
        PrefToggle(Icons.Rounded.PowerSettingsNew, "Auto-start on boot", autostart) { on ->
            scope.launch { prefs.setAutostart(on) }
        }
        PrefToggle(Icons.Rounded.Refresh, "Update playlist when the app opens", refreshOnOpen) { on ->
            scope.launch { prefs.setRefreshOnOpen(on) }
        }
        PrefToggle(Icons.Rounded.LiveTv, "Live preview in the channel list", livePreview) { on ->
            scope.launch { prefs.setLivePreview(on) }
        }

        // The apps row only calls onOpenApps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable(onClick = onOpenApps)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Apps, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Apps and system settings", color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = XMuted)
        }

        // The launcher option is offered only on TV.
        if (isTv()) {
            // This state is local, seeded from Launcher at first composition rather than from
            // prefs. After that, only this toggle keeps it in sync.
            var homeEnabled by remember { mutableStateOf(Launcher.isHomeEnabled(context)) }
            // The launcher setting and the switch change at once, before askForHome answers. The
            // rollback below undoes both when the box refuses.
            PrefToggle(Icons.Rounded.Home, "Use as the home screen", homeEnabled) { on ->
                Launcher.setHomeEnabled(context, on)
                homeEnabled = on
                // Some boxes refuse a third-party launcher; roll the setting back then.
                if (on && !Launcher.askForHome(context)) {
                    Launcher.setHomeEnabled(context, false)
                    homeEnabled = false
                    Toast.makeText(
                        context,
                        "This box keeps its own home screen. Look for a Home app choice in its system settings.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            Text(
                "Press Home on the remote and choose this app. Some boxes, Fire TV among them, do not allow another home screen.",
                Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = XMuted,
                fontSize = 11.sp,
            )
        }

        if (!activeKids) {
            // Turning adult content off never asks for a PIN; only turning it on can.
            PrefToggle(Icons.Rounded.Lock, "Show adult content", adultAllowed) { on ->
                if (!on) {
                    scope.launch { prefs.setAdultAllowed(false) }
                } else scope.launch {
                    // The stored flag and PIN, not the collected ones, which start at false and "".
                    if (profiles.masterPinEnabled.first() && profiles.masterPin.first().isNotBlank()) askAdultPin = true
                    else prefs.setAdultAllowed(true)
                }
            }
        }

        // The theme card: a row of swatches and a hint line, with no click handling on the card
        // itself.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Palette, null, Modifier.size(20.dp), tint = XBlue)
                Spacer(Modifier.width(10.dp))
                Text("Theme color", color = XMuted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first entry, "", pairs with XBlue and means "no custom accent". In every
                // other entry the hex string and the Color carry the same RGB: the string is what
                // gets stored, and the Color is what is applied.
                listOf(
                    "" to XBlue,
                    "#E5484D" to Color(0xFFE5484D),
                    "#12A594" to Color(0xFF12A594),
                    "#8E4EC6" to Color(0xFF8E4EC6),
                    "#F76B15" to Color(0xFFF76B15),
                    "#E93D82" to Color(0xFFE93D82),
                ).forEach { (hex, color) ->
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(color)
                            .tvFocusBorder(17)
                            .clickable { applyThemeAccent(scope, hex, color.value.toLong(), prefs) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check mark shows on the swatch whose hex equals the stored accent.
                        // Since the collected value starts as "", the first swatch is checked
                        // until the flow emits.
                        if (themeAccent == hex) {
                            Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = Color.White)
                        }
                    }
                }
            }
            Text(
                "First swatch keeps the app's default color.",
                Modifier.padding(top = 8.dp),
                color = XMuted,
                fontSize = 11.sp,
            )
        }

        // Clearing runs in the background through launchClearCache and gives no feedback on the
        // screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable { launchClearCache(scope, context) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.CleaningServices, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text("Clear cache", color = XMuted, fontSize = 13.sp)
        }

        // Copying the delegated states into plain locals lets Kotlin smart-cast them below;
        // delegated properties cannot be smart-cast. currentVol is null while the volumes are
        // unloaded or when no volume has the stored key.
        val recKey = recVolume
        val vols = recVols
        val currentVol = vols?.firstOrNull { it.key == recKey }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .focusRequester(recRowFocus)
                .clickable { showRecDialog = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.SdStorage, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Recording storage", color = XMuted, fontSize = 13.sp)
                Text(
                    if (vols != null && recKey != null) {
                        if (currentVol == null) "Not available. Recordings go to internal storage until it is back."
                        else sizeText(currentVol.free) + " free"
                    } else {
                        "Where new recordings are saved."
                    },
                    color = XMuted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // A null key (preference not loaded yet) shows nothing, and a blank key means internal
            // storage. A matched volume shows its name or a generic name. An unloaded list shows
            // the generic name. A key absent from a loaded list, such as "abc", shows Not
            // available.
            val volLabel = when {
                recKey == null -> ""
                recKey.isBlank() -> "Internal"
                currentVol != null -> currentVol.name ?: "SD card or USB"
                vols == null -> "SD card or USB"
                else -> "Not available"
            }
            // Long volume names are capped at 160 dp on one line with an ellipsis, so the label
            // cannot push the description out.
            Text(
                volLabel,
                Modifier.widthIn(max = 160.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The VPN row only calls onOpenVpn.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(XSurface, RoundedCornerShape(12.dp))
                .tvFocusBorder(12)
                .clickable(onClick = onOpenVpn)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.VpnKey, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.vpn_title), color = XMuted, fontSize = 13.sp)
        }

        Spacer(Modifier.height(22.dp))
        // The logout button uses a fixed red tint at low alpha as its background, independent of
        // the theme accent.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(Color(0x22FF5A5A), RoundedCornerShape(14.dp))
                .tvFocusBorder(14)
                .clickable {
                    // The logout work runs on the screen scope through logoutAndNotify, which is
                    // given the repository and the callback.
                    launchLogout(scope, xtream, onLoggedOut)
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Logout, null, tint = Color(0xFFFF5A5A))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.logout), color = Color(0xFFFF5A5A), fontWeight = FontWeight.SemiBold)
        }
    }

    // The dialogs sit outside the scrolling Column, each composed only while its flag is true.
    if (showSetPin) {
        SetPinDialog(
            stringResource(R.string.master_pin),
            {
                showSetPin = false
                if (tv) pinRefocus = true
            },
            { pin ->
                showSetPin = false
                // The PIN is stored before the flag is enabled, in one coroutine. Because of this
                // order, the PIN is never enabled without the new value already written.
                scope.launch {
                    profiles.setMasterPin(pin)
                    profiles.setMasterPinEnabled(true)
                }
                // A new PIN closes any session the old one opened.
                ParentalLock.relock()
                // Focus goes back to the PIN row, or to the profile row on kids profiles, through
                // the pinRefocus effect.
                if (tv) pinRefocus = true
            },
        )
    }

    if (showDisablePin) {
        MasterPinDialog(
            "Turn off the master PIN",
            "Turn off",
            { it == masterPin },
            {
                showDisablePin = false
                if (tv) pinRefocus = true
            },
            {
                showDisablePin = false
                // Only the enabled flag is turned off here; the stored PIN value is not touched.
                scope.launch { profiles.setMasterPinEnabled(false) }
                if (tv) pinRefocus = true
            },
            "Enter the current PIN first. Without a master PIN, locked channels and categories open for anyone.",
        )
    }

    // The adult unlock dialog uses the same PIN check but passes no explanatory message and
    // requests no refocus.
    if (askAdultPin) {
        MasterPinDialog(
            "Enter master PIN",
            "Unlock",
            { it == masterPin },
            { askAdultPin = false },
            {
                askAdultPin = false
                // The preference is written only after a correct PIN; cancelling leaves adult
                // content off.
                scope.launch { prefs.setAdultAllowed(true) }
            },
        )
    }

    // The dialog receives the volume list, which may still be null while loading, and the current
    // key, with null passed as "" (internal).
    if (showRecDialog) {
        RecStorageDialog(
            recVols,
            recVolume ?: "",
            { key ->
                showRecDialog = false
                // Saves the chosen key. Closing the dialog also re-keys the volumes effect, so the
                // list reloads.
                scope.launch { prefs.setRecVolume(key) }
                if (tv) recRefocus = true
            },
            {
                showRecDialog = false
                if (tv) recRefocus = true
            },
        )
    }
}

/**
 * Top-level helpers of the settings screen: small state readers and writers,
 * and the callbacks that save preferences, relock the parental lock and
 * apply the brand accent.
 */

private fun readAskAdultPin(state: MutableState<Boolean>): Boolean {
    // The read and write helpers only get or set value on the given state; a write recomposes
    // whatever reads that state.
    return state.value
}

private fun writeAskAdultPin(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * This reader takes a state of non-null UserInfo, so it cannot hold the null placeholder the
 * screen starts with.
 */
private fun readUserInfo(state: MutableState<UserInfo>): UserInfo {
    return state.value
}

private fun readLangOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLangOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readShowSetPin(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowSetPin(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readShowRecDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowRecDialog(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readRecVols(state: MutableState<List<RecVolume>>): List<RecVolume> {
    return state.value
}

private fun readRecRefocus(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRecRefocus(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readShowDisablePin(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowDisablePin(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readPinRefocus(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePinRefocus(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun launchToggleMasterPin(scope: CoroutineScope, store: ProfileStore, showSetPin: MutableState<Boolean>, showDisablePin: MutableState<Boolean>): Unit {
    // Launches toggleMasterPin with the store and both dialog flags, and returns before the
    // coroutine runs.
    scope.launch { toggleMasterPin(store, showSetPin, showDisablePin) }
    return Unit
}

private fun relockWithToast(context: Context, refocus: Boolean, pinRefocus: MutableState<Boolean>): Unit {
    // The lock is dropped and the toast shown before pinRefocus is written. Passing false for
    // refocus also clears any pending refocus.
    ParentalLock.relock()
    Toast.makeText(context, "Locked again", Toast.LENGTH_SHORT).show()
    writePinRefocus(pinRefocus, refocus)
    return Unit
}

private fun launchApplyRefreshHours(scope: CoroutineScope, prefs: AppPrefs, hours: Int): Unit {
    // Returns at once; applyRefreshHours runs later on the scope.
    scope.launch { applyRefreshHours(prefs, hours) }
    return Unit
}

private fun launchTogglePlayerEngine(scope: CoroutineScope, prefs: AppPrefs, playerEngine: State<String>): Unit {
    // The State itself is passed, not its value, so togglePlayerEngine reads the engine when the
    // coroutine runs rather than when the row was tapped.
    scope.launch { togglePlayerEngine(prefs, playerEngine) }
    return Unit
}

private fun launchToggleExternalPlayer(scope: CoroutineScope, prefs: AppPrefs, externalPlayer: State<Boolean>): Unit {
    // As with the engine, the current State is handed over and read inside the coroutine.
    scope.launch { toggleExternalPlayer(prefs, externalPlayer) }
    return Unit
}

private fun launchApplyExternalPlayer(scope: CoroutineScope, prefs: AppPrefs, on: Boolean): Unit {
    // Unlike the toggle above, this applies the exact value it is given.
    scope.launch { applyExternalPlayer(prefs, on) }
    return Unit
}

private fun launchCycleTextScale(scope: CoroutineScope, textScale: State<Float>, prefs: AppPrefs): Unit {
    // Finds which preset scale matches the current scale and launches cycleTextScale with that
    // position. A preset counts as a match when it is within 0.05, so a scale of 1.12 gives index
    // 3 (1.1). If nothing matches, the index is -1.
    val f: Float = 0.8f
    val f1: Float = 0.9f
    val f2: Float = 1.0f
    val f3: Float = 1.1f
    val f4: Float = 1.2f
    val f5: Float = 1.4f
    // The array starts as nulls and is filled slot by slot with six ascending presets, so every
    // slot holds a value before the list is built.
    val fs = arrayOfNulls<Float>(6)
    var i = 0
    fs[0] = f
    fs[1] = f1
    fs[2] = f2
    fs[3] = f3
    fs[4] = f4
    fs[5] = f5
    val list = listOf(*fs)
    val iterator = list.iterator()
    while (true) {
        if (!iterator.hasNext()) {
            i = -1
            break
        }
        // Only differences under 0.05 match. A scale halfway between presets, such as 1.3 (0.1
        // from both 1.2 and 1.4), matches nothing and ends with -1.
        if (abs((iterator.next() as Number).toFloat() - textScale.value) < 0.05f) {
            break
        }
        i++
    }
    // requireNoNulls succeeds because all six slots were filled. cycleTextScale receives the
    // presets together with the matched index or -1.
    scope.launch { cycleTextScale(prefs, list.requireNoNulls(), i) }
    return Unit
}

private fun launchCycleSubScale(scope: CoroutineScope, subScale: State<Float>, prefs: AppPrefs): Unit {
    // Same lookup as launchCycleTextScale, over the four presets 0.8, 1.0, 1.2 and 1.5. A scale of 1.48
    // gives index 3, and 1.3 gives -1.
    val f: Float = 0.8f
    val f1: Float = 1.0f
    val f2: Float = 1.2f
    val f3: Float = 1.5f
    val fs = arrayOfNulls<Float>(4)
    var i = 0
    fs[0] = f
    fs[1] = f1
    fs[2] = f2
    fs[3] = f3
    val list = listOf(*fs)
    val iterator = list.iterator()
    while (true) {
        if (!iterator.hasNext()) {
            i = -1
            break
        }
        // The same 0.05 window applies. With presets 0.2 or more apart, at most one can match a
        // given scale.
        if (abs((iterator.next() as Number).toFloat() - subScale.value) < 0.05f) {
            break
        }
        i++
    }
    // All four slots were filled, so requireNoNulls passes, and cycleSubScale gets the presets and
    // the index or -1.
    scope.launch { cycleSubScale(prefs, list.requireNoNulls(), i) }
    return Unit
}

/**
 * Language choices are always "off" and "en". A third entry, systemLang, is added only when it is
 * non-empty and not "en", so systemLang = "de" gives ["off", "en", "de"].
 */
private fun launchCycleSubtitleLang(systemLang: String, scope: CoroutineScope, subtitleLang: State<String>, prefs: AppPrefs): Unit {
    val list: List<String>
    if (systemLang.length > 0 && systemLang != "en") {
        list = listOf("off", "en", systemLang)
    } else {
        list = listOf("off", "en")
    }
    // indexOf gives -1 for any value outside the list, for example "fr" when systemLang is "de".
    // With "de" stored, the index is 2, and (2 + 1) % 3 is 0, which picks "off".
    val indexOf = list.indexOf(subtitleLang.value)
    // The entry after it is stored, wrapping to "off"; -1 also gives "off".
    scope.launch { prefs.setSubtitleLang(list[(indexOf + 1) % list.size]) }
    return Unit
}

private fun launchSetAutostart(scope: CoroutineScope, prefs: AppPrefs, on: Boolean): Unit {
    // Each of these wrappers returns right away; the preference write happens when the launched
    // coroutine runs.
    scope.launch { prefs.setAutostart(on) }
    return Unit
}

private fun launchSetRefreshOnOpen(scope: CoroutineScope, prefs: AppPrefs, on: Boolean): Unit {
    scope.launch { prefs.setRefreshOnOpen(on) }
    return Unit
}

private fun launchSetLivePreview(scope: CoroutineScope, prefs: AppPrefs, on: Boolean): Unit {
    scope.launch { prefs.setLivePreview(on) }
    return Unit
}

private fun readHomeEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeHomeEnabled(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * When allow is false, adult content is switched off. When allow is true, askAdultPin is raised
 * only if masterPinEnabled is set and masterPin is not blank; nothing is launched in that case. In
 * every other case, allowAdultContent is launched.
 */
private fun onAdultContentToggled(scope: CoroutineScope, prefs: AppPrefs, masterPinEnabled: State<Boolean>, masterPin: State<String>, askAdultPin: MutableState<Boolean>, allow: Boolean): Unit {
    if (!allow) {
        scope.launch { prefs.setAdultAllowed(false) }
    } else if (masterPinEnabled.value && !masterPin.value.isBlank()) {
        writeAskAdultPin(askAdultPin, true)
    } else {
        scope.launch { allowAdultContent(prefs) }
    }
    return Unit
}

private fun applyThemeAccent(scope: CoroutineScope, hex: String, color: Long, prefs: AppPrefs): Unit {
    // The write is only launched, while setBrandAccent below runs at once, so the accent changes
    // on screen before the preference is stored.
    scope.launch { prefs.setThemeAccent(hex) }
    // A blank hex falls back to BrandState.accent. Otherwise the bits of color are read as a packed
    // Color value.
    setBrandAccent(if (hex.isBlank()) BrandState.accent else Color(color.toULong()))
    return Unit
}

private suspend fun clearCache(context: Context) = withContext(Dispatchers.IO) {
    // Each child of cacheDir is deleted recursively on IO, and the cache directory itself is kept.
    // listFiles returns null when the directory cannot be listed, and then nothing happens.
    // Per-file failures are ignored.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}

private fun launchClearCache(scope: CoroutineScope, context: Context): Unit {
    // Returns before any file is deleted; the work runs on the scope.
    scope.launch { clearCache(context) }
    return Unit
}

private fun launchLogout(scope: CoroutineScope, repository: XtreamRepository, onLoggedOut: () -> Unit): Unit {
    // Returns immediately; logoutAndNotify receives the repository and the callback to run.
    scope.launch { logoutAndNotify(repository, onLoggedOut) }
    return Unit
}

private fun dismissSetPinDialog(refocus: Boolean, showSetPin: MutableState<Boolean>, pinRefocus: MutableState<Boolean>): Unit {
    // The dialog is hidden and the refocus trigger set, with no store write.
    writeShowSetPin(showSetPin, false)
    writePinRefocus(pinRefocus, refocus)
    return Unit
}

/**
 * launch returns at once, so the relock and the flag changes happen before setMasterPin finishes.
 */
private fun saveMasterPin(scope: CoroutineScope, refocus: Boolean, store: ProfileStore, showSetPin: MutableState<Boolean>, pinRefocus: MutableState<Boolean>, pin: String): Unit {
    scope.launch { setMasterPin(store, pin) }
    ParentalLock.relock()
    writeShowSetPin(showSetPin, false)
    writePinRefocus(pinRefocus, refocus)
    return Unit
}

private fun dismissPinOffDialog(refocus: Boolean, showDisablePin: MutableState<Boolean>, pinRefocus: MutableState<Boolean>): Unit {
    // Only closes the disable dialog and sets the refocus trigger; the PIN settings stay as they
    // were.
    writeShowDisablePin(showDisablePin, false)
    writePinRefocus(pinRefocus, refocus)
    return Unit
}

/**
 * setEmptyMasterPin is only launched here. Both flags change before it has run.
 */
private fun clearMasterPin(scope: CoroutineScope, refocus: Boolean, store: ProfileStore, showDisablePin: MutableState<Boolean>, pinRefocus: MutableState<Boolean>): Unit {
    scope.launch { setEmptyMasterPin(store) }
    writeShowDisablePin(showDisablePin, false)
    writePinRefocus(pinRefocus, refocus)
    return Unit
}

private fun confirmAdultContent(scope: CoroutineScope, prefs: AppPrefs, askAdultPin: MutableState<Boolean>): Unit {
    // The write is launched and the dialog flag cleared at once, so the dialog closes before the
    // preference is stored.
    scope.launch { allowAdultContent(prefs) }
    writeAskAdultPin(askAdultPin, false)
    return Unit
}

private fun pickRecVolume(scope: CoroutineScope, refocus: Boolean, prefs: AppPrefs, showRecDialog: MutableState<Boolean>, recRefocus: MutableState<Boolean>, key: String): Unit {
    // Same order as the other dialog helpers: the save is launched, then the dialog flag and the
    // refocus trigger change immediately.
    scope.launch { setRecVolumeFrom(prefs, key) }
    writeShowRecDialog(showRecDialog, false)
    writeRecRefocus(recRefocus, refocus)
    return Unit
}

private fun dismissRecStorageDialog(refocus: Boolean, showRecDialog: MutableState<Boolean>, recRefocus: MutableState<Boolean>): Unit {
    // Closes the storage dialog without saving and sets the refocus trigger.
    writeShowRecDialog(showRecDialog, false)
    writeRecRefocus(recRefocus, refocus)
    return Unit
}

// The update card shows the current version, the update status and a button
// that checks for or installs updates.
@Composable
private fun UpdateCard() {
    // The context is used by the coroutines below for toasts and for the installer call.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Status text shown on the button while busy; non-null once an action has run.
    var status by remember { mutableStateOf<String?>(null) }
    // Holds the result of the last check; it stays null until a check returns an update.
    var info by remember { mutableStateOf<UpdateManager.Info?>(null) }
    // While true, the button ignores taps and shows a spinner.
    var checking by remember { mutableStateOf(false) }
    // Recomputed on every composition from the held info; the !! is reached only after the null
    // check.
    val newer = info != null && UpdateManager.isNewer(info!!)
    // The labels are resolved during composition because stringResource is composable and cannot
    // be called inside the click lambda or the coroutines.
    val checkingLabel = stringResource(R.string.checking)
    val downloadingLabel = stringResource(R.string.downloading)
    val upToDateLabel = stringResource(R.string.up_to_date)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(XSurface, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(20.dp), tint = XBlue)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.settings_updates), color = XMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The installed version name from UpdateManager is formatted into the app_version
            // string.
            Text(
                stringResource(R.string.app_version, UpdateManager.currentName),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // A newer release is announced by name. Otherwise, the up-to-date line appears after any
        // finished action that left no newer info.
        if (newer) {
            Text(
                stringResource(R.string.update_available, info!!.versionName),
                color = XBlue,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else if (status != null && !checking) {
            Text(
                upToDateLabel,
                color = XMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }

        // The button is solid accent when an update is ready and a faint tint otherwise.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(44.dp)
                .background(
                    if (newer) XBlue else Color(0x1A3D8BFF),
                    RoundedCornerShape(10.dp),
                )
                .tvFocusBorder(10)
                .clickable(enabled = !checking) {
                    if (newer) {
                        checking = true
                        status = downloadingLabel
                        scope.launch {
                            try {
                                // The held info is used, and a fresh check runs only if none is
                                // held. A null result from that check skips the install.
                                val i = info ?: UpdateManager.check().also { info = it }
                                if (i != null) UpdateManager.downloadAndInstall(context, i)
                            } catch (t: Throwable) {
                                // A failure is reported with the exception's message, or with the
                                // downloading label when there is none.
                                Toast.makeText(context, t.message ?: downloadingLabel, Toast.LENGTH_LONG).show()
                            } finally {
                                // finally clears the busy state after success, failure or
                                // cancellation alike.
                                checking = false
                            }
                        }
                    } else {
                        checking = true
                        status = checkingLabel
                        scope.launch {
                            try {
                                val i = UpdateManager.check()
                                // The result is stored before the toast, so a found update turns
                                // the button into "update now" on the next composition.
                                info = i
                                if (i == null) Toast.makeText(context, upToDateLabel, Toast.LENGTH_SHORT).show()
                            } catch (t: Throwable) {
                                Toast.makeText(context, t.message ?: checkingLabel, Toast.LENGTH_LONG).show()
                            } finally {
                                checking = false
                            }
                        }
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same button shows progress while a check or download runs.
            if (checking) {
                // The spinner is white on the solid button and accent-coloured on the faint one,
                // so it stays visible on both.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = if (newer) Color.White else XBlue,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = when {
                    // While busy, the button shows the label of the running action, checking or
                    // downloading.
                    checking -> status ?: ""
                    newer -> stringResource(R.string.update_now)
                    else -> stringResource(R.string.check_updates)
                },
                color = if (newer) Color.White else XBlue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Runs [checkOrDownloadUpdate] on [scope] with the update card's labels and states. */
@Suppress("UNCHECKED_CAST")
internal fun launchUpdateAction(
    scope: CoroutineScope,
    available: Boolean,
    downloadingStr: String,
    context: Context,
    checkingStr: String,
    upToDateStr: String,
    busy: MutableState<*>,
    status: MutableState<*>,
    info: MutableState<*>,
) = scope.launch {
    // The casts are unchecked because generics are erased, so callers must pass states holding
    // Boolean, String? and UpdateManager.Info?, in that order. The result is the Job returned by
    // launch.
    checkOrDownloadUpdate(
        available, downloadingStr, context, checkingStr, upToDateStr,
        busy as MutableState<Boolean>, status as MutableState<String?>, info as MutableState<UpdateManager.Info?>,
    )
}

/**
 * These are compile-time Int constants with values 0, 1 and 5, so they do not form a dense range.
 */
private object SettingsTab { const val GENERAL = 0; const val EPG = 1; const val CACHE = 5 }

/**
 * A single shared MenuItem with id "__back__" and an empty icon string.
 */
private val BACK_ITEM = MenuItem("__back__", "Kembali", "")

/**
 * A plain class, not a data class, so two items with equal fields compare as different objects.
 */
private class MenuItem(val id: String, val label: String, val icon: String)

// ── Toggle row untuk General Settings ─────────────────────────────────────────

@Composable
private fun PrefToggle(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // The border is applied over the card's padding and background before clickable, matching the
    // order the screen's inline rows use.
    val rowModifier = tvFocusBorder(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(XSurface, RoundedCornerShape(12.dp)),
        radius = 12
    )
    // A row tap sends the inverse of checked, while the switch sends the value it reports; both
    // mean the same to onToggle. The caller owns the state, so the switch moves only once checked
    // changes.
    Row(
        modifier = rowModifier
            .clickable { onToggle(!checked) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = XBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = XMuted, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // The row handles focus and clicks; the switch itself is kept out of D-pad focus
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = XBlue
            ),
            modifier = Modifier.focusProperties { canFocus = false }
        )
    }
}

/**
 * Uses decimal units. 1_500_000_000 gives "1.5 GB", and 999_999_999 gives "999 MB" because integer
 * division truncates. Locale.US keeps a dot as the decimal mark.
 */
internal fun sizeText(b: Long): String = if (b >= 1_000_000_000L) String.format(Locale.US, "%.1f GB", b / 1e9) else String.format(Locale.US, "%d MB", b / 1_000_000)

@Composable private fun InfoCard(label: String, value: String) {
    // The label sits at the start and the value at the end, pushed apart by the weighted spacer.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 5.dp)
        .background(XSurface, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(label, color = XMuted, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The panel's exp_date is Unix seconds; a missing, non-numeric or zero one never expires. */
private fun formatExp(expDate: String?, unlimited: String): String {
    // The input is trimmed before parsing, so " 0 " and "abc" both return the unlimited text, and
    // so does any negative number.
    val sec = expDate?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: return unlimited
    // Seconds are multiplied by 1000 for Date, then formatted in the default locale's medium date
    // style.
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(sec * 1000))
}

// The support row: a tappable card that
// opens the support link, or a dialog on TV or when the link can't be opened,
// and shows a label beside an icon.

@Composable
private fun SupportRow() {
    // When supportLink yields null, the function returns before drawing anything.
    val url = supportLink(BrandState.supportUrl) ?: return
    val ctx = LocalContext.current
    // On TV the row always opens the dialog; the icon choice below follows the same flag.
    val tv = isTv()
    // Raised by the row tap and cleared by the dialog's dismiss callback.
    var showQr by remember { mutableStateOf(false) }

    // After the QR popup closes on TV, return D-pad focus to this row.
    val supportFr = remember { FocusRequester() }
    var refocusSupport by remember { mutableStateOf(false) }
    LaunchedEffect(refocusSupport) {
        if (!refocusSupport) return@LaunchedEffect
        runCatching { supportFr.requestFocus() }
        refocusSupport = false
    }

    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).background(XSurface, RoundedCornerShape(12.dp))
            .tvFocusBorder(12).focusRequester(supportFr).clickable {
                // On TV the dialog always opens. Elsewhere, the link is opened directly, and the
                // dialog is the fallback when openSupportLink returns false.
                if (tv) showQr = true
                else if (!openSupportLink(ctx, url)) showQr = true
            }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.SupportAgent, null, modifier = Modifier.size(20.dp), tint = XBlue)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("Support", color = XMuted, fontSize = 13.sp)
            // The readable form of the link comes from supportLabel and is cut to one line with an
            // ellipsis.
            Text(
                supportLabel(url), color = XMuted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // On TV the row opens the support dialog instead of the link.
        Icon(if (tv) Icons.Rounded.QrCode2 else Icons.Rounded.OpenInNew, null, modifier = Modifier.size(20.dp), tint = XMuted)
    }
    if (showQr) SupportDialog(url) {
        // The flag is read before it is cleared, and focus returns to the row only on TV.
        val hadQr = showQr
        showQr = false
        if (hadQr && tv) refocusSupport = true
    }
}
