/*
 * Builds the Live TV tab: a fixed-width category rail on the left and, on the right, a search
 * field with guide and multiview buttons, an optional live preview, and the channel list of the
 * selected category. LiveScreen collects the view model's state, the favourites, both
 * parental-lock lists, the preview setting and the active recording. It passes these, with small
 * mutable holders for the preview id, clock, leaving flag and menu target, to the rows and to the
 * click-handler factories below. A long press on a row fills the menu target, and the channel menu
 * then shows after the layout. Recording from that menu goes through guarded and pauses the
 * preview first when the line allows only one connection.
 */
package live.xproject.xplay.ui.live

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.prefs.LibraryStore
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.LockedPlaceholder
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Wait before a recording starts while the preview lets go of a one-connection line. */
private const val PREVIEW_RELEASE_MS = 1_500L

/**
 * Live TV tab: the category rail (Recent and Catch-up first), the channels of the selected
 * category with what is on now, the preview when live preview is on, and each channel's options
 * (catch-up, favourite, lock, record) on a long press.
 */
@Composable
fun LiveScreen(
    onOpenPlayer: () -> Unit,
    onOpenCatchup: (Int, String) -> Unit,
    onOpenMultiview: () -> Unit,
    onOpenGuide: () -> Unit,
    vm: LiveViewModel = viewModel(),
) {
    // Used only for the toasts and to start or stop RecordingService from the menu.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than only its value so that helpers such as chLocked read the state
    // current at the moment they run, for example channelsFromRecent when a click fires later.
    val stateDelegate = vm.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val library = ServiceLocator.library
    // Starts as an empty list, so the menu's favourite entry reads "add" until the library's first
    // emission arrives.
    val favsDelegate = library.favorites.collectAsStateWithLifecycle(initialValue = emptyList())
    // null until the lock lists are read; until then every row goes through the PIN (guarded).
    val cats by ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(initialValue = null)
    // Like cats, null here means not read yet, not "nothing locked".
    val chans by ServiceLocator.locks.lockedChannels.collectAsStateWithLifecycle(initialValue = null)
    // Both flows must have emitted; one list alone is not enough to decide whether a row is
    // locked.
    val locksRead = cats != null && chans != null
    // While locksRead is false these empty sets mean unknown: chLocked then returns false, so rows
    // show no lock mark, but guarded still asks the PIN for every action.
    val lockedCats = cats.orEmpty()
    val lockedIds = chans.orEmpty()
    // Reads false until the setting emits, so the preview pane appears only once the stored value
    // is known to be on.
    val previewActive by ServiceLocator.appPrefs.livePreview.collectAsStateWithLifecycle(initialValue = false)
    val onTv = isTv()
    // One object per screen instance, kept across recompositions, that owns this screen's PIN
    // requests. The DisposableEffect's result comes from LockOwnerCancel, so that result's
    // disposal runs when LiveScreen leaves the composition.
    val lockOwner = remember { Any() }
    DisposableEffect(lockOwner) { LockOwnerCancel(lockOwner) }
    // A granted PIN opens the category that load() held back.
    LaunchedEffect(ParentalLock.unlocked) { if (ParentalLock.unlocked) vm.onUnlocked() }
    // Saveable so the previewed channel comes back after a configuration change; null means no
    // channel has been picked for the preview.
    val previewIdDelegate = rememberSaveable { mutableStateOf<Int?>(null) }
    // Seconds, not milliseconds, because rows compare it with the programme's start and stop. It
    // moves in 30 s steps, so progress bars advance in steps too.
    val nowSecDelegate = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, the loop runs for as long as the screen is composed and ends with it.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); nowSecDelegate.longValue = System.currentTimeMillis() / 1000 }
    }
    // Set when a play leaves for the player, so the preview lets go of the line first.
    val leavingDelegate = remember { mutableStateOf(false) }
    // True when the menu was opened from a key press in keyboard input mode; ChannelMenu then puts
    // focus on its first entry.
    val menuByKeyDelegate = remember { mutableStateOf(false) }
    // Channel whose options menu is open; null keeps the menu hidden, and each menu action resets
    // it through onDismiss.
    val menuForDelegate = remember { mutableStateOf<LiveStream?>(null) }
    // Stream id of the running recording, or null when none runs; RecordingService sets it when it
    // starts and clears it when it ends.
    val recording by RecordingController.activeStreamId.collectAsStateWithLifecycle()
    // Any non-null value counts as busy in onRecord, just like a running recording.
    val pending by vm.recordPending.collectAsStateWithLifecycle()
    // The preview stays paused while the recording it made way for is pending or running.
    var previewPaused by remember { mutableStateOf(false) }
    // Keyed on both values, so it re-checks on every change. Example: a record pauses the preview,
    // pending becomes set, then recording holds the id; once the recording stops and both are
    // null, the preview plays again.
    LaunchedEffect(recording, pending) { if (recording == null && pending == null) previewPaused = false }

    Row(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp)) {
        // The rail takes 230 dp on TV and 150 dp elsewhere; the channel column gets the rest
        // through weight(1f).
        LazyColumn(Modifier.width(if (onTv) 230.dp else 150.dp).fillMaxHeight()) {
            categoryRailItemContent(state.categories, lockedCats, lockOwner, vm, stateDelegate)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every keystroke goes to vm.onQuery; the list below shows state.filteredChannels.
                OutlinedTextField(
                    value = state.query, onValueChange = vm::onQuery, singleLine = true,
                    placeholder = { Text(stringResource(R.string.search_channels), color = XMuted) },
                    modifier = Modifier.weight(1f),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        cursorColor = XBlue, focusedBorderColor = XBlue,
                    ),
                )
                // Each HeaderButton puts its own 8 dp spacer before itself, which separates it
                // from the field or the previous button.
                HeaderButton(Icons.Rounded.ViewList, stringResource(R.string.guide_title), onOpenGuide)
                HeaderButton(Icons.Rounded.GridView, stringResource(R.string.multiview_title), onOpenMultiview)
            }
            if (previewActive) {
                // Looked up in the unfiltered channel list of the current category, so a previewed
                // id from another category gives null and the pane shows no stream.
                val pv = state.channels.firstOrNull { it.streamId == previewIdDelegate.value }
                val pvLocked = pv != null && chLocked(locksRead, lockedCats, lockedIds, stateDelegate, pv)
                // The url is null while the row is locked, while a play is leaving for the player,
                // or while a recording holds the line. A null url is how the preview gives up its
                // connection; otherwise vm.liveUrl gives the address.
                LivePreview(
                    stream = pv,
                    url = pv?.takeIf { !pvLocked && !leavingDelegate.value && !previewPaused }
                        ?.let { vm.liveUrl(it.streamId) },
                    on = pv?.let { state.epgNow[it.streamId] },
                    now = nowSecDelegate.longValue,
                    onOpenFull = {
                        pv?.let { playClick(it, vm, leavingDelegate, onOpenPlayer, lockOwner, locksRead, lockedCats, lockedIds, stateDelegate)() }
                    },
                    modifier = Modifier.padding(vertical = 8.dp),
                    locked = pvLocked,
                    message = if (previewPaused) stringResource(R.string.chmenu_record_preview_paused) else null,
                )
            }
            val chs = state.filteredChannels
            // Loading and error states replace the list only when there are no rows, so a reload
            // that fails or is still running keeps the rows already shown.
            when {
                state.loading && chs.isEmpty() -> LoadingState()
                state.error != null && chs.isEmpty() -> ErrorState(state.error, onRetry = { vm.load() })
                // A locked selected category shows a placeholder instead of its channels; a
                // granted PIN calls vm.onUnlocked to open it.
                ParentalLock.isCategoryLocked(state.selectedCategory, lockedCats) ->
                    LockedPlaceholder({ ParentalLock.ask(lockOwner) { vm.onUnlocked() } })
                else -> {
                    // Built once per composition with all the holders it needs, then called with
                    // each index inside the LazyColumn.
                    val rowItem = ChannelRowItem(
                        chs, locksRead, lockedCats, lockedIds, stateDelegate, lockOwner, onOpenCatchup,
                        previewActive, onTv, vm, onOpenPlayer, library, previewIdDelegate, favsDelegate,
                        nowSecDelegate, leavingDelegate, menuByKeyDelegate, menuForDelegate,
                    )
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keyed by streamId, so filtering or reordering moves rows instead of
                        // rebuilding them, and each row's LaunchedEffect keyed on the stream id
                        // does not refire for the same channel.
                        items(
                            chs.size,
                            key = ItemKeyLookup({ (it as LiveStream).streamId }, chs),
                            contentType = ItemContentTypeLookup(NullContentType, chs),
                        ) { i -> rowItem(this, i) }
                    }
                }
            }
        }
    }

    // Returning here skips the menu whenever no row has asked for one; the layout above is already
    // composed.
    val menuCh = menuForDelegate.value ?: return
    fun toast(res: Int) = Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
    // isFav checks only "live" entries with the same stream id, matching how toggleFav stores a
    // channel.
    ChannelMenu(
        ch = menuCh,
        byKey = menuByKeyDelegate.value,
        isFav = favsDelegate.value.any { it.type == "live" && it.id == menuCh.streamId },
        locked = menuCh.streamId in lockedIds,
        recording = recording == menuCh.streamId,
        onCatchup = if (menuCh.tvArchive == 1) catchupClick(
            menuCh, onOpenCatchup, lockOwner, locksRead, lockedCats, lockedIds, stateDelegate,
        ) else null,
        onFav = ToggleFavoriteAction(menuCh, library),
        // Locking and unlocking a channel both take the PIN.
        onLock = {
            val lock = menuCh.streamId !in lockedIds
            ParentalLock.ask(lockOwner) { scope.launch { ServiceLocator.locks.setChannelLocked(menuCh.streamId, lock) } }
        },
        onRecord = {
            when {
                // The same entry stops a recording of this channel, since the menu shows "stop"
                // whenever recording equals its id.
                recording == menuCh.streamId -> { RecordingService.stop(context); toast(R.string.chmenu_record_stopped) }
                // Only one recording at a time: any other running or still-pending recording
                // blocks a new one, matching RecordingService, which ignores a start while one
                // runs.
                recording != null || pending != null -> toast(R.string.chmenu_record_busy)
                else -> guarded(lockOwner, locksRead, lockedCats, lockedIds, stateDelegate, menuCh) {
                    // Launched in the screen's scope, so the line lookup and the start run outside
                    // the click handler and are cancelled if the screen leaves the composition.
                    scope.launch {
                        // The line-limit check: a line that allows one connection can't feed the
                        // preview and the recording at once, so the preview stops first.
                        val paused = pausesPreview(previewActive && previewIdDelegate.value != null, vm.lineMax())
                        // Setting previewPaused first makes the next composition pass a null url
                        // to LivePreview, which lets go of the line before the recording opens its
                        // own.
                        if (paused) { previewPaused = true; toast(R.string.chmenu_record_preview_paused) }
                        // The recording is named after the programme on now, or after the channel
                        // when no programme is known; with a paused preview it starts after 1,500
                        // ms, otherwise at once.
                        vm.record(menuCh, state.epgNow[menuCh.streamId]?.title ?: menuCh.name,
                            if (paused) PREVIEW_RELEASE_MS else 0L)
                        // Shown once vm.record has returned, after any wait for the preview.
                        toast(R.string.chmenu_record_started)
                    }
                }
            }
        },
        onOpenMultiview = onOpenMultiview,
        onDismiss = { menuForDelegate.value = null },
    )
}

/** True when a recording must wait for the preview: it is playing and the line allows one connection. */
internal fun pausesPreview(previewing: Boolean, lineMax: Int?): Boolean =
    previewing && lineMax != null && lineMax <= 1

/**
 * A square header button, 52 dp on TV and 42 dp elsewhere, meant to sit in a Row since it adds a
 * leading Spacer.
 */
@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Spacer(Modifier.width(8.dp))
    Box(
        Modifier.size(if (isTv()) 52.dp else 42.dp).clip(RoundedCornerShape(11.dp))
            .background(XSurface).tvFocusBorder(11).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(22.dp), tint = XBlue) }
}

/** One category of the rail; a tap selects it ([onLockToggle] asks the PIN first when it is locked). */
@Composable
internal fun CategoryRailItem(
    category: Category,
    isSelected: Boolean,
    isLocked: Boolean,
    isOpen: Boolean,
    onLockToggle: () -> Unit,
) {
    // Every tap goes to onLockToggle, which handles locked and unlocked categories alike; only the
    // selected item gets the blue background and white, semibold text.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) XBlue else Color.Transparent).tvFocusBorder(10)
            .clickable(onClick = onLockToggle).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            category.categoryName, color = if (isSelected) Color.White else XMuted, fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // The mark shows for a locked category and for one whose lock is open this session; isOpen
        // tells LockMark which of the two to draw.
        if (isLocked || isOpen) LockMark(isOpen, if (isSelected) Color.White else XMuted, 14.dp)
    }
}

/** Selecting a category of the rail: a locked one asks the PIN first. */
internal fun CategoryLockToggle(isLocked: Boolean, lockOwner: Any, vm: LiveViewModel, cat: Category) =
    SelectCategoryAction(isLocked, lockOwner, vm, cat)()

/**
 * One channel: logo, name and what is on now (hidden while locked), with its favourite star and,
 * where given, catch-up and play buttons. It asks for its programme ([onInfo]) when it shows;
 * on TV its focus moves the preview; a long press (or holding OK) opens its options.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRow(
    ch: LiveStream,
    isFav: Boolean,
    isCatchup: Boolean,
    now: NowOn?,
    nowSec: Long,
    onInfo: () -> Unit,
    onLibrary: () -> Unit,
    onCatchup: (() -> Unit)?,
    streaming: Boolean,
    onPreview: () -> Unit,
    onPlay: (() -> Unit)?,
    locked: Boolean,
    lockOpen: Boolean,
    onToggleMenu: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    // Keyed on the stream id, so a row reused for another channel asks for that channel's
    // programme again.
    LaunchedEffect(ch.streamId) { onInfo() }
    val input = LocalInputModeManager.current
    // On TV, moving focus onto a row calls onPreview. A long press sends onToggleMenu true when
    // the input mode is Keyboard (OK held on a remote), false for touch.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
            .background(if (streaming) XSurfaceElevated else XSurface).tvFocusBorder(10)
            .onFocusChanged { if (it.isFocused) onPreview() }
            .combinedClickable(onClick = onClick, onLongClick = { onToggleMenu(input.inputMode == InputMode.Keyboard) })
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PosterImage(ch.streamIcon, Modifier.size(40.dp), 8, ContentScale.Fit, true)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(ch.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Programme title and progress are hidden for a locked row, so only the channel name
            // shows.
            if (!locked && now != null) {
                Text(now.title, color = XMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val total = now.stop - now.start
                // The bar shows only outside catch-up lists, for a programme with a positive
                // length, while now lies inside it. Example: start 1000, stop 4600, nowSec 2800
                // gives 1800 / 3600 = 0.5, a half-width blue bar.
                if (!isCatchup && total > 0 && nowSec in now.start..now.stop) {
                    Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(2.dp).background(Color(0x33FFFFFF))) {
                        Box(Modifier.fillMaxWidth((nowSec - now.start).toFloat() / total).height(2.dp).background(XBlue))
                    }
                }
            }
        }
        // Same rule as the rail: a mark for locked rows and for rows whose lock is open, with
        // lockOpen picking which.
        if (locked || lockOpen) LockMark(lockOpen, XMuted, 16.dp)
        // Catch-up and play icons appear only when their handlers are given.
        onCatchup?.let { RowIcon(Icons.Rounded.History, stringResource(R.string.chmenu_catchup), it) }
        onPlay?.let { RowIcon(Icons.Rounded.PlayArrow, stringResource(R.string.preview_open), it) }
        RowIcon(
            if (isFav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            stringResource(if (isFav) R.string.chmenu_fav_remove else R.string.chmenu_fav_add), onLibrary,
        )
    }
}

/**
 * A 34 dp icon button with a 6 dp start gap, used for the row's trailing actions.
 */
@Composable
private fun RowIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.padding(start = 6.dp).size(34.dp).clip(RoundedCornerShape(8.dp)).tvFocusBorder(8)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(20.dp), tint = XBlue) }
}

/** A channel's options; each one closes the menu. Opened by holding OK, focus starts on the first. */
@Composable
private fun ChannelMenu(
    ch: LiveStream,
    byKey: Boolean,
    isFav: Boolean,
    locked: Boolean,
    recording: Boolean,
    onCatchup: (() -> Unit)?,
    onFav: () -> Unit,
    onLock: () -> Unit,
    onRecord: () -> Unit,
    onOpenMultiview: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        val first = remember { FocusRequester() }
        // Focus moves only when the menu was opened by key; runCatching keeps a focus request that
        // fails, such as one made before the first entry is attached, from throwing.
        if (byKey) LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
        Column(
            Modifier.fillMaxWidth().background(XSurfaceElevated, RoundedCornerShape(16.dp)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.chmenu_title), color = XMuted, fontSize = 12.sp)
            Text(ch.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops the catch-up entry when onCatchup is null, so the first entry,
            // the one that gets focus, is catch-up when present and favourite otherwise.
            val entries = listOfNotNull(
                onCatchup?.let { R.string.chmenu_catchup to it },
                (if (isFav) R.string.chmenu_fav_remove else R.string.chmenu_fav_add) to onFav,
                (if (locked) R.string.chmenu_unlock else R.string.chmenu_lock) to onLock,
                (if (recording) R.string.chmenu_record_stop else R.string.chmenu_record) to onRecord,
                R.string.chmenu_multiview_open to onOpenMultiview,
            )
            // Each entry closes the menu before running its action, so an action that opens
            // another screen or the PIN dialog does not leave the menu behind.
            entries.forEachIndexed { i, (label, action) ->
                Text(
                    stringResource(label), color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(XSurface)
                        .then(if (i == 0) Modifier.focusRequester(first) else Modifier).tvFocusBorder(10)
                        .clickable { onDismiss(); action() }.padding(horizontal = 14.dp, vertical = 11.dp),
                )
            }
        }
    }
}

/** The row counts as locked (Recent rows whose category isn't known yet too), once the locks are read. */
internal fun chLocked(
    locksRead: Boolean, lockedCats: Set<String>, lockedIds: Set<Int>, state: State<LiveState>, ch: LiveStream,
): Boolean = locksRead && if (state.value.channelsFromRecent)
    /**
     * Rows from Recent may lack a known category, so these also count as locked when the category
     * can't be told; other lists use the plain check. Before the locks are read the whole result
     * is false.
     */
    ParentalLock.isLockedOrUnknown(ch.streamId, ch.categoryId, lockedCats, lockedIds)
else ParentalLock.isLocked(ch.streamId, ch.categoryId, lockedCats, lockedIds)

/** A lock applies to the row and the session is unlocked. */
internal fun chLockOpen(lockedCats: Set<String>, lockedIds: Set<Int>, ch: LiveStream): Boolean =
    ParentalLock.isLockOpen(ch.streamId, ch.categoryId, lockedCats, lockedIds)

/** Runs [action] at once, or after the PIN when the row is locked or the locks aren't read yet. */
internal fun guarded(
    lockOwner: Any?, locksRead: Boolean, lockedCats: Set<String>, lockedIds: Set<Int>,
    state: State<LiveState>, ch: LiveStream, action: () -> Unit,
) {
    // Until both lock lists are read every action asks the PIN; after that only rows that chLocked
    // marks as locked do.
    if (!locksRead || chLocked(true, lockedCats, lockedIds, state, ch)) ParentalLock.ask(lockOwner, action) else action()
}

/**
 * Returns the catch-up handler as an OpenCatchupAction built from the same lock inputs that
 * guarded takes.
 */
internal fun catchupClick(
    ch: LiveStream, onOpenCatchup: (Int, String) -> Unit, lockOwner: Any?, locksRead: Boolean,
    lockedCats: Set<String>, lockedIds: Set<Int>, state: State<LiveState>,
): () -> Unit = OpenCatchupAction(ch, onOpenCatchup, lockOwner, locksRead, lockedCats, lockedIds, state)

/**
 * Returns the play handler as a PlayLeaveAction, which gets the leaving holder that LiveScreen
 * uses to drop the preview url.
 */
internal fun playClick(
    ch: LiveStream, vm: LiveViewModel, leaving: MutableState<Boolean>, onOpenPlayer: () -> Unit, lockOwner: Any?,
    locksRead: Boolean, lockedCats: Set<String>, lockedIds: Set<Int>, state: State<LiveState>,
): () -> Unit = PlayLeaveAction(ch, vm, leaving, onOpenPlayer, lockOwner, locksRead, lockedCats, lockedIds, state)

/**
 * Returns the handler for the programme request that a row makes as it shows.
 */
internal fun infoClick(vm: LiveViewModel, ch: LiveStream): () -> Unit = RequestEpgAction(vm, ch)

/**
 * Same ToggleFavoriteAction that the channel menu's favourite entry uses.
 */
internal fun libraryClick(ch: LiveStream, library: LibraryStore): () -> Unit = ToggleFavoriteAction(ch, library)

/**
 * Returns the handler that a row runs when it gains focus, with the preview setting and the device
 * kind so it can decide whether to move previewId.
 */
internal fun previewClick(
    previewActive: Boolean, onTv: Boolean, ch: LiveStream, previewId: MutableState<Int?>,
): () -> Unit = PreviewAction(previewActive, onTv, ch, previewId)

/**
 * The Boolean that the returned handler takes is the row's "opened by key" flag from the long
 * press, destined for menuByKey.
 */
internal fun menuClick(
    ch: LiveStream, menuByKey: MutableState<Boolean>, menuFor: MutableState<LiveStream?>,
): (Boolean) -> Unit = MenuAction(ch, menuByKey, menuFor)

internal fun catchupAction(onOpenCatchup: (Int, String) -> Unit, ch: LiveStream): () -> Unit =
    OpenCatchupClickAction(onOpenCatchup, ch)

/**
 * Like playClick, without the lock inputs.
 */
internal fun playAction(
    vm: LiveViewModel, ch: LiveStream, leaving: MutableState<Boolean>, onOpenPlayer: () -> Unit,
): () -> Unit = PlayLeaveClickAction(vm, ch, leaving, onOpenPlayer)

/** A channel is a live favourite by its stream id; its archive flag goes with it. */
internal fun toggleFav(library: LibraryStore, ch: LiveStream) =
    library.toggleFavorite(FavItem("live", ch.streamId, ch.name, ch.streamIcon, archive = ch.tvArchive == 1))

// The pieces below capture the lock sets the other way round: the locked channel ids as
// selectedIds and the locked category ids as lockedIds; isActive says whether they are read.

private fun lockedRow(isActive: Boolean, chans: Set<Int>, cats: Set<String>, ch: LiveStream): Boolean =
    !isActive || ParentalLock.isLockedOrUnknown(ch.streamId, ch.categoryId, cats, chans)

/** Plays [stream] behind the lock: [state] marks the screen as leaving, [onClick] opens the player. */
internal fun channelPlayAction(
    stream: LiveStream, model: LiveViewModel, state: MutableState<Boolean?>, onClick: () -> Unit, lockOwner: Any?,
    isActive: Boolean, selectedIds: Set<Int>, lockedIds: Set<String>, channelState: State<LiveStream?>,
): Unit? {
    // Marks the screen as leaving before model.play starts, and opens the player through the
    // callback that play is given.
    val play = { state.value = true; model.play(stream) { onClick() } }
    // A locked row, a row of unknown category, or any row before the locks are read (isActive
    // false) asks the PIN first.
    return if (lockedRow(isActive, selectedIds, lockedIds, stream)) ParentalLock.ask(lockOwner, play) else play()
}

/** Selects [stream] behind the lock: [onSelect] gets its id and whether it had to be unlocked. */
internal fun channelSelectAction(
    stream: LiveStream, onSelect: (Int, Boolean) -> Unit, state: MutableState<String?>, lockOwner: Any?,
    isActive: Boolean, selectedIds: Set<Int>, lockedIds: Set<String>, channelState: State<LiveStream?>,
): Unit? = if (lockedRow(isActive, selectedIds, lockedIds, stream))
    /**
     * onSelect's Boolean is true only on the PIN path, so the caller knows the row was unlocked to
     * get there.
     */
    ParentalLock.ask(lockOwner) { onSelect(stream.streamId, true) } else onSelect(stream.streamId, false)

/** The channel's options: a locked row asks the PIN first; [state] records that the menu is open. */
internal fun channelContextAction(
    stream: LiveStream, isActive: Boolean, onClick: () -> Unit, context: Context, state: MutableState<Boolean?>,
    lockOwner: Any?, isLocked: Boolean, selectedIds: Set<Int>, lockedIds: Set<String>, channelState: State<LiveStream?>,
): Unit? {
    // Records that the menu is open, then runs onClick.
    val open = { state.value = true; onClick() }
    // Asks the PIN when the caller already marks the row as locked or when lockedRow does.
    return if (isLocked || lockedRow(isActive, selectedIds, lockedIds, stream)) ParentalLock.ask(lockOwner, open) else open()
}

/** Adds [items] to the list, each row built by [content] with whether it is locked. */
internal fun channelListContent(
    items: List<LiveStream>, isFirst: Boolean, selectedIds: Set<Int>, lockedIds: Set<String>,
    categoryState: State<Category?>, lockOwner: Any?, content: (LiveStream, Boolean) -> Unit, isLocked: Boolean,
    isTv: Boolean, model: LiveViewModel, onClick: () -> Unit, store: LibraryStore,
    menuState: MutableState<LiveStream?>, channelState: State<LiveStream?>, previewState: MutableState<Int>,
    leavingState: MutableState<Boolean>, lockState: MutableState<LiveStream?>, focusState: MutableState<Int>,
    scope: LazyListScope,
): Unit? = scope.items(items.size, ItemKeyLookup({ (it as LiveStream).streamId }, items)) { i ->
    content(items[i], isLocked || lockedRow(true, selectedIds, lockedIds, items[i]))
}

/** Re-runs [ChannelRow] in [composer] with the captured arguments (the restart of a recomposition). */
internal fun channelRowRecompose(
    stream: LiveStream, selected: Boolean, focused: Boolean, nowOn: NowOn?, nowMillis: Long, onClick: () -> Unit,
    onLongClick: () -> Unit, onCatchup: () -> Unit, hasCatchup: Boolean, onToggleFavorite: () -> Unit,
    onFocused: () -> Unit, previewActive: Boolean, onTv: Boolean, onMenu: (Boolean) -> Unit, onRequestEpg: () -> Unit,
    changed: Int, changed1: Int, default: Int, composer: Composer?, changedFlags: Int,
): Unit? = composableLambdaInstance(stream.streamId, true, @Composable {
    // Passes isFav and isCatchup as false, converts milliseconds to seconds (90500 ms becomes 90
    // s), marks the row as streaming only when the preview is on and the row is selected, gives no
    // play button, and draws no lock mark.
    ChannelRow(
        stream, false, false, nowOn, nowMillis / 1000, onRequestEpg, onToggleFavorite,
        onCatchup.takeIf { hasCatchup }, previewActive && selected, onFocused, null, false, false,
        onMenu, onClick,
    )
}).invoke(composer!!, changedFlags or 1) as? Unit
