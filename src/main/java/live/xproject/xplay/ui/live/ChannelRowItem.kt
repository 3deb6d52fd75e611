/*
 * Renders one live-channel row of a lazy list from an index into items. Each call reads the
 * channel, then checks the shared favourites and LiveState for its favourite flag, current
 * programme and catch-up mode, works out its lock flags, and builds click handlers remembered per
 * channel. Those handlers write to the shared MutableState holders for preview id, leaving flag
 * and menu, so a tap in one row changes what every row reads on the next composition.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.prefs.LibraryStore

/**
 * Holds what all rows share; one instance serves every index, so per-row data is read fresh inside
 * invoke.
 */
class ChannelRowItem(
        private val items: List<LiveStream>,
        private val locksRead: Boolean,
        private val lockedCats: Set<String>,
        private val lockedIds: Set<Int>,
        private val stateDelegate: State<LiveState>,
        private val lockOwner: Any,
        private val onOpenCatchup: (Int, String) -> Unit,
        private val previewActive: Boolean,
        private val onTv: Boolean,
        private val vm: LiveViewModel,
        private val onOpenPlayer: () -> Unit,
        private val library: LibraryStore,
        private val previewIdDelegate: MutableState<Int?>,
        private val favsDelegate: State<List<FavItem>>,
        private val nowSecDelegate: MutableState<Long>,
        private val leavingDelegate: MutableState<Boolean>,
        private val menuByKeyDelegate: MutableState<Boolean>,
        private val menuForDelegate: MutableState<LiveStream?>,
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items, otherwise the list lookup throws.
            val ch = items[index]
            // This is true only for a favourite of type "live" whose id equals streamId; an empty
            // favourites list gives false.
            val isFav = favsDelegate.value.any { it.type == "live" && it.id == ch.streamId }
            // This is null when the EPG map has no entry for this stream.
            val now = stateDelegate.value.epgNow[ch.streamId]
            val nowSec = nowSecDelegate.value
            val isCath = stateDelegate.value.isCatchup
            val cLock = chLocked(locksRead, lockedCats, lockedIds, stateDelegate, ch)
            val cOpen = chLockOpen(lockedCats, lockedIds, ch)
            // The catch-up handler exists only for channels with tvArchive equal to 1 outside
            // catch-up mode; for example, tvArchive 0, or a screen already in catch-up, passes
            // null to ChannelRow.
            val onOpenCath = if (ch.tvArchive == 1 && !stateDelegate.value.isCatchup) remember(
                locksRead, lockedCats, lockedIds, stateDelegate,
                lockOwner, ch, onOpenCatchup,
            ) { catchupClick(
            ch, onOpenCatchup, lockOwner, locksRead, lockedCats, lockedIds, stateDelegate,
        ) } else null
            // A channel is streaming when it is the current preview in Preview mode.
            val streaming = previewActive && previewIdDelegate.value?.let { ch.streamId == it } ?: false
            // In Preview mode on a phone the row gets a separate play action.
            val onPlay = if (previewActive && !onTv) remember(
                locksRead, lockedCats, lockedIds, stateDelegate,
                lockOwner, ch, vm, onOpenPlayer,
            ) { playClick(ch, vm, leavingDelegate, onOpenPlayer, lockOwner, locksRead, lockedCats, lockedIds, stateDelegate) } else null
            // Each handler is remembered with the channel as a key, so the same object is reused
            // across recompositions and rebuilt only when the row shows another channel or another
            // key changes.
            val onInfo = remember(vm, ch) { infoClick(vm, ch) }
            val onLib = remember(library, ch) { libraryClick(ch, library) }
            val onPrev = remember(
                previewActive, onTv, previewIdDelegate,
                ch,
            ) { previewClick(previewActive, onTv, ch, previewIdDelegate) }
            val onMenu = remember(ch) { menuClick(ch, menuByKeyDelegate, menuForDelegate) }
            // Tap opens catch-up in catch-up mode; else switches the preview in Preview mode on a
            // phone; else starts live playback.
            val onTap = remember(
                stateDelegate, locksRead, lockedCats, lockedIds,
                lockOwner, ch, onOpenCatchup, previewActive,
                onTv, previewIdDelegate, vm, onOpenPlayer,
            ) { ChannelTapAction(ch, previewActive, onTv, stateDelegate, onOpenCatchup, lockOwner, locksRead, lockedCats, lockedIds, previewIdDelegate, vm, leavingDelegate, onOpenPlayer) }
            // The lock flags and handlers worked out above are passed together to ChannelRow on
            // each composition.
            ChannelRow(
                ch = ch, isFav = isFav, isCatchup = isCath, now = now, nowSec = nowSec,
                onInfo = onInfo, onLibrary = onLib, onCatchup = onOpenCath, streaming = streaming, onPreview = onPrev,
                onPlay = onPlay, locked = cLock, lockOpen = cOpen,
                onToggleMenu = onMenu,
                onClick = onTap,
            )
        }
    }
