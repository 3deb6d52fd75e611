/*
 * Renders one channel row of the guide list by index. It looks up the stream and works out two
 * parental-lock flags from the current sets of locked categories and locked channels. It asks for
 * EPG data only when the channel is not locked. It then hands the stream, any programmes loaded so
 * far, the time window and a play callback to GuideRow. Every input is read from the State holders
 * during composition, so the row recomposes when locks or guide state change.
 */
package live.xproject.xplay.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository

// Content of one channel row in the guide list.
class EpgGuideItemContent(
    val items: List<LiveStream>,
    val vm: EpgGuideViewModel,
    val windowStart: Long,
    val windowEnd: Long,
    val nowSec: Long,
    val hScroll: ScrollState,
    val timeFmt: SimpleDateFormat,
    val repo: XtreamRepository,
    val onOpenPlayer: () -> Unit,
    val lockedCatsDelegate: State<Set<String>>,
    val lockedChsDelegate: State<Set<Int>>,
    val stateDelegate: State<GuideState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list takes its item count from this same list, so index stays in range.
        val stream: LiveStream = items.get(index)
        val locked = ParentalLock.isLocked(stream.streamId, stream.categoryId, lockedCatsDelegate.value, lockedChsDelegate.value)
        val lockOpen = ParentalLock.isLockOpen(stream.streamId, stream.categoryId, lockedCatsDelegate.value, lockedChsDelegate.value)
        // Load EPG data only for channels that are not parentally locked.
        LaunchedEffect(stream.streamId, stateDelegate.value.selectedCategory, locked) {
            // The effect restarts when the stream, the selected category or the lock result
            // changes. A locked channel makes no request, and unlocking it later triggers one.
            if (!locked) vm.ensureEpg(stream.streamId)
        }
        // This is null until the state's epg map holds an entry for this stream id. GuideRow is
        // composed either way.
        val list = stateDelegate.value.epg.get(stream.streamId)
        GuideRow(
            stream = stream,
            channelLocked = locked,
            categoryLocked = lockOpen,
            programs = list,
            windowStart = windowStart,
            windowEnd = windowEnd,
            nowSec = nowSec,
            hScroll = hScroll,
            timeFmt = timeFmt,
            onPlay = { play(repo, onOpenPlayer, stream) },
        )
    }
}
