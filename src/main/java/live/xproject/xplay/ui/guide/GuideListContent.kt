/*
 * Fills a lazy list with one guide row per channel. GuideListContent acts as the list's content
 * lambda and forwards its captured screen state to addGuideItems. addGuideItems reads the current
 * channel list once and registers every row with index-based lookups for key, content type and
 * content. All rows are drawn by a single shared EpgGuideItemContent.
 */
package live.xproject.xplay.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import live.xproject.xplay.data.repository.XtreamRepository

// Builds the guide's list items inside a LazyListScope with the captured screen state.
class GuideListContent(
    val lockedCatsDelegate: State<Set<String>>,
    val vm: EpgGuideViewModel,
    val windowStart: Long,
    val windowEnd: Long,
    val nowSec: Long,
    val hScroll: ScrollState,
    val timeFmt: SimpleDateFormat,
    val repo: XtreamRepository,
    val onOpenPlayer: () -> Unit,
    val lockedChsDelegate: State<Set<Int>>,
    val stateDelegate: State<GuideState>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        addGuideItems(
            lockedCatsDelegate,
            vm,
            windowStart,
            windowEnd,
            nowSec,
            hScroll,
            timeFmt,
            repo,
            onOpenPlayer,
            lockedChsDelegate,
            stateDelegate,
            scope,
        )
    }
}

// One row per channel of the current state, keyed by stream id.
internal fun addGuideItems(
    lockedCatsDelegate: State<Set<String>>,
    vm: EpgGuideViewModel,
    windowStart: Long,
    windowEnd: Long,
    nowSec: Long,
    hScroll: ScrollState,
    timeFmt: SimpleDateFormat,
    repo: XtreamRepository,
    onOpenPlayer: () -> Unit,
    lockedChsDelegate: State<Set<Int>>,
    stateDelegate: State<GuideState>,
    scope: LazyListScope,
) {
    // The count, keys, content types and row content all index this one list, so they stay
    // consistent within a single build.
    val items = stateDelegate.value.channels
    val content = EpgGuideItemContent(items, vm, windowStart, windowEnd, nowSec, hScroll, timeFmt, repo,
        onOpenPlayer, lockedCatsDelegate, lockedChsDelegate, stateDelegate)
    // Keys are stream ids, so two channels with the same id break the lazy list's unique-key rule.
    // The default content type is always null, which gives every row the same type.
    scope.items(items.size, EpgGuideItemsKeyLookup({ it.streamId }, items),
        EpgGuideItemsContentTypeLookup(EpgGuideItemsDefaultContentType, items)) { index -> content(this, index) }
}
