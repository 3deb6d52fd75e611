/*
 * Shows a settings screen where the user picks Live TV, Movies or Series and manages that kind's
 * categories: hide them, pin them, reorder the pins and, for Live TV, lock them. Categories are
 * fetched from xtream on the IO dispatcher and passed through ContentFilter. They are then listed
 * with pinned ones first. Row actions are launched as coroutines that write to categoryPrefs or
 * the live-category locks. The screen only re-reads those saved states through their flows and
 * never edits its own copies. Lock controls appear only for Live TV outside a kids profile.
 * Leaving the screen signals RefreshBus so other screens can reload.
 */
package live.xproject.xplay.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * The first value of each pair is the key passed to categoryPrefs and to the loader's when, and
 * the second is the tab label. List order sets the tab order, and index 0 is the tab the screen
 * opens on.
 */
private val KINDS = listOf("live" to "Live TV", "vod" to "Movies", "series" to "Series")

@Composable
fun CategoriesScreen(onBack: () -> Unit) {
    // Shared services are read straight from ServiceLocator on every composition, not remembered.
    val xtream = ServiceLocator.xtream
    val categoryPrefs = ServiceLocator.categoryPrefs
    val scope = rememberCoroutineScope()
    // Changing kindIndex changes kind, which restarts the LaunchedEffect below and makes hidden
    // and pinned subscribe to that kind's flows.
    var kindIndex by remember { mutableIntStateOf(0) }
    val kind = KINDS[kindIndex].first
    var all by remember { mutableStateOf<List<Category>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Until the flow for the new kind emits, hidden is empty, so rows can briefly show as visible.
    val hidden by categoryPrefs.hidden(kind).collectAsStateWithLifecycle(initialValue = emptySet())
    // Pinned is an ordered list, not a set, because its order is the display order of pinned rows
    // and the basis for the move arrows.
    val pinned by categoryPrefs.pinned(kind).collectAsStateWithLifecycle(initialValue = emptyList())

    // Per-category parental locks are Live-TV only.
    val lockedLive by ServiceLocator.locks.lockedLiveCategories.collectAsStateWithLifecycle(initialValue = emptySet())
    val masterPinEnabled by ServiceLocator.profiles.masterPinEnabled.collectAsStateWithLifecycle(initialValue = false)
    val masterPin by ServiceLocator.profiles.masterPin.collectAsStateWithLifecycle(initialValue = "")
    // Both conditions are needed. If the PIN is enabled but blank, for example "", this is false
    // and locking behaves as if no PIN exists.
    val pinRequired = masterPinEnabled && masterPin.isNotBlank()
    // produceState has no keys, so the kids check runs once when the screen appears, and any
    // failure counts as not kids.
    val isKids = produceState(false) {
        value = runCatching { ServiceLocator.profiles.isActiveKids() }.getOrDefault(false)
    }
    // Lock controls need both the Live tab and an adult profile, so the Movies and Series tabs
    // never show them.
    val showLocks = kind == "live" && !isKids.value

    // Token handed over when the screen leaves composition.
    val refreshOnClose = remember { Any() }
    // onDispose runs whenever the screen leaves composition, whether through the back button or
    // any other navigation.
    DisposableEffect(Unit) { onDispose { RefreshBus.requestRefresh(refreshOnClose) } }
    // Owner of this screen's PIN prompts, dropped when the screen leaves composition.
    val lockOwner = remember { Any() }
    DisposableEffect(Unit) { LockOwnerDisposable(lockOwner) }

    // The header back button bumps RefreshBus before calling onBack, and the dispose-time request
    // above still follows when the screen actually leaves.
    fun back() {
        RefreshBus.bump()
        onBack()
    }

    // Keyed on kind, so switching tabs cancels any load still running and starts a new one.
    // Setting loading first swaps the old kind's list for the spinner.
    LaunchedEffect(kind) {
        loading = true
        val raw = withContext(Dispatchers.IO) {
            when (kind) {
                "vod" -> xtream.vodCategories()
                "series" -> xtream.seriesCategories()
                else -> xtream.liveCategories()
            }
        }
        // Same kids/adult filter the rest of the app applies.
        val kidsNow = runCatching { ServiceLocator.profiles.isActiveKids() }.getOrDefault(false)
        val adultOnce = runCatching { ServiceLocator.appPrefs.adultAllowedOnce() }.getOrDefault(false)
        // Assigning all makes ordered recompute, and the list switches from the spinner to rows
        // once loading is cleared.
        all = ContentFilter.categories(raw, kidsNow, adultOnce)
        loading = false
    }

    // Pinned categories first (in the saved order), then the rest (carrying
    // their original server order).
    val ordered = remember(all, pinned) {
        // Example: all=[A,B,C,D] and pinned=[C,X,A]. Then pins=[C,A], because X is not in the
        // current list and mapNotNull drops it. The result is [C,A,B,D].
        val byId = all.associateBy { it.categoryId }
        val pins = pinned.mapNotNull { byId[it] }
        // The set is built from resolved pins only, so an unknown pinned id cannot remove anything
        // from the unpinned part.
        val pinnedSet = pins.map { it.categoryId }.toSet()
        pins + all.filter { it.categoryId !in pinnedSet }
    }

    Column(modifier = Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { back() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(
                "Categories",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer pushes Reset to the far end of the header row.
            Spacer(Modifier.weight(1f))
            // Reset passes only the current kind, so the other tabs' saved settings are left
            // alone.
            Text(
                "Reset",
                color = XMuted,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .tvFocusBorder(cornerRadius = 9)
                    .clickable { scope.launch { categoryPrefs.reset(kind) } }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // Kind picker: Live TV / Movies / Series.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The kind key is ignored here, and the tab is matched by index alone.
            KINDS.forEachIndexed { i, (_, label) ->
                val selected = i == kindIndex
                Text(
                    label,
                    color = if (selected) Color.White else XMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) XBlue else XSurfaceElevated)
                        .tvFocusBorder(cornerRadius = 20)
                        .clickable { kindIndex = i }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                )
            }
        }

        // The bottom padding shrinks to 2dp when the lock hint follows, keeping the two texts
        // visually grouped.
        Text(
            "Hide the categories you never watch, and pin your favourites to the top.",
            color = XMuted,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = if (showLocks) 2.dp else 10.dp),
        )
        if (showLocks) {
            // Warn when categories are locked but no master PIN is set.
            val needPin = lockedLive.isNotEmpty() && !pinRequired
            // With no locked categories this shows the general hint even when no PIN is set.
            Text(
                stringResource(if (needPin) R.string.cat_lock_no_pin else R.string.cat_lock_hint),
                color = if (needPin) Color(0xFFFFA23A) else XMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // Loading is checked first, so an empty list only shows the empty message after a load
            // has finished, for example when the filter removed every category.
            when {
                loading -> LoadingState()
                ordered.isEmpty() -> Text(
                    "No categories to show.",
                    color = XMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                )
                else -> LazyColumn(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by categoryId keeps each row's identity when pinning or moving
                    // changes its position.
                    items(ordered, key = { it.categoryId }) { category ->
                        val isHidden = category.categoryId in hidden
                        // This is the position in the saved pin list, or -1 when the row is not
                        // pinned. Unknown ids still count, so pinned=[C,X,A] gives A index 2 of 3,
                        // which disables its down arrow.
                        val pinIndex = pinned.indexOf(category.categoryId)
                        val isLocked = category.categoryId in lockedLive
                        CategoryRow(
                            name = category.categoryName,
                            hidden = isHidden,
                            pinnedIndex = pinIndex,
                            pinnedCount = pinned.size,
                            locked = if (showLocks) isLocked else null,
                            onToggleVisible = {
                                scope.launch {
                                    // This flips the saved hidden state.
                                    categoryPrefs.toggleHidden(kind, category.categoryId)
                                }
                            },
                            onTogglePin = {
                                scope.launch {
                                    // Unpins a pinned id, else pins it after the saved ones.
                                    categoryPrefs.togglePinned(kind, category.categoryId)
                                }
                            },
                            onMove = { dir ->
                                scope.launch {
                                    // dir is -1 for up and 1 for down, as sent by CategoryRow's
                                    // arrows.
                                    categoryPrefs.movePinned(kind, category.categoryId, dir)
                                }
                            },
                            onToggleLock = {
                                // Locking only takes effect once a master PIN is set.
                                if (isLocked || pinRequired) {
                                    // Unlocking always goes through, even without a PIN, so an
                                    // existing lock can still be removed; with a PIN it asks for it.
                                    val apply = LaunchSetLiveCategoryLocked(scope, category.categoryId, !isLocked)
                                    // Four cases. Locked with a PIN asks ParentalLock before
                                    // unlocking. Locked without a PIN unlocks at once. Unlocked
                                    // with a PIN locks at once. Unlocked without a PIN never
                                    // reaches here because of the outer if.
                                    if (isLocked && pinRequired) ParentalLock.ask(lockOwner, ApplyAction(apply)) else apply()
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A stateless row: every displayed state arrives as a parameter and every button only reports
 * intent through a callback, so the caller's prefs decide what actually changes.
 */
@Composable
internal fun CategoryRow(
    name: String,
    hidden: Boolean,
    pinnedIndex: Int,
    pinnedCount: Int,
    onToggleVisible: () -> Unit,
    onTogglePin: () -> Unit,
    onMove: (Int) -> Unit,
    locked: Boolean? = null, // null = lock column not applicable (non-Live rows)
    onToggleLock: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(XSurface)
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hidden categories stay listed, only greyed out, so they can be shown again from here.
        Text(
            name,
            color = if (hidden) XMuted else Color.White,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Reorder arrows only for pinned rows; they order the saved pin list.
        if (pinnedIndex >= 0) {
            // The first pinned row cannot move up, and the last pinned row cannot move down. With
            // pinnedCount 3, index 0 disables up and index 2 disables down.
            IconAction(Icons.Rounded.ArrowUpward, "Move up", enabled = pinnedIndex > 0) { onMove(-1) }
            IconAction(Icons.Rounded.ArrowDownward, "Move down", enabled = pinnedIndex < pinnedCount - 1) { onMove(1) }
        }
        // The pin button tint doubles as the pinned indicator, with blue meaning pinned.
        IconAction(
            Icons.Rounded.PushPin,
            if (pinnedIndex >= 0) "Unpin" else "Pin to top",
            tint = if (pinnedIndex >= 0) XBlue else XMuted,
            onClick = onTogglePin,
        )
        IconAction(
            if (hidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (hidden) "Show" else "Hide",
            tint = if (hidden) XMuted else Color.White,
            onClick = onToggleVisible,
        )
        // null leaves out the lock button entirely, while false and true show the open and closed
        // padlock.
        if (locked != null) {
            IconAction(
                if (locked) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
                if (locked) stringResource(R.string.lock_unlock) else stringResource(R.string.cat_lock),
                tint = if (locked) XBlue else XMuted,
                onClick = onToggleLock,
            )
        }
    }
}

// Square icon button with a D-pad focus border.
@Composable
private fun IconAction(
    icon: ImageVector,
    label: String,
    tint: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A fixed 40dp square keeps every action the same size for D-pad focus. clickable with enabled
    // false ignores presses.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .tvFocusBorder(cornerRadius = 10)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled state overrides whatever tint the caller passed, dimming the icon to a faded
        // muted colour.
        Icon(
            icon,
            contentDescription = label,
            tint = if (enabled) tint else XMuted.copy(alpha = 0.35f),
            modifier = Modifier.size(20.dp),
        )
    }
}
