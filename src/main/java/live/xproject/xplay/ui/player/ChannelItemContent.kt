/*
 * Builds the row content for a lazy channel list. For each index it works out whether the channel
 * is selected, its now-playing title from `now`, and its lock state. It then passes these to
 * `ChannelRow`. The focus and click callbacks are remembered per channel, and focus writes into
 * the shared `focused` state.
 */
package live.xproject.xplay.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class ChannelItemContent(
    private val items: List<ZapChannel>,
    private val currentStreamId: Int,
    private val now: SnapshotStateMap<Int, String>,
    private val isLocked: (ZapChannel) -> Boolean,
    private val isLockOpen: (ZapChannel) -> Boolean,
    private val startIdx: Int,
    private val firstFocus: FocusRequester,
    private val onPick: (ZapChannel) -> Unit,
    private val focused: MutableState<Int>,
) {
    /**
     * The scope is ignored and index must be valid for `items`. Only the row at `startIdx`
     * attaches `firstFocus`.
     */
    val invoke: @Composable() (LazyItemScope, Int) -> Unit = { _, index ->
        val channel = items[index]
        val sel = channel.streamId == currentStreamId
        val title = now[channel.streamId] ?: ""
        val locked = isLocked(channel)
        val lockOpen = isLockOpen(channel)
        val itemFocus = if (index == startIdx) Modifier.focusRequester(firstFocus) else Modifier
        val onFocus = remember(channel) { {
            // Stores the stream id, not the index.
            focused.value = channel.streamId
        } }
        val onClick = remember(onPick, channel) { {
            // Keyed on `onPick` as well, so a new `onPick` rebuilds this handler.
            onPick(channel)
        } }
        ChannelRow(channel, sel, title, locked, lockOpen, itemFocus, onFocus, onClick)
    }
}
