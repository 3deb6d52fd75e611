/*
 * Implements a row's tap as a plain function object that ChannelRowItem builds. It picks one of
 * three actions from the current LiveState and the preview flags. Catch-up and playback go through
 * guarded with the lock arguments, while preview switching does not.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

/** Row tap: opens catch-up, switches the preview, or starts playback, behind the parental lock. */
internal class ChannelTapAction(
    private val ch: LiveStream,
    private val previewActive: Boolean,
    private val onTv: Boolean,
    private val stateDelegate: State<LiveState>,
    private val onOpenCatchup: (Int, String) -> Unit,
    private val lockOwner: Any,
    private val locksRead: Boolean,
    private val lockedCats: Set<String>,
    private val lockedIds: Set<Int>,
    private val previewIdDelegate: MutableState<Int?>,
    private val vm: LiveViewModel,
    private val leavingDelegate: MutableState<Boolean>,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The mode is read at tap time rather than at construction, so a mode change after the row
        // was built still counts. Catch-up wins even in phone Preview mode.
        if (stateDelegate.value.isCatchup) {
            guarded(lockOwner, locksRead, lockedCats, lockedIds, stateDelegate, ch, catchupAction(onOpenCatchup, ch))
        } else if (previewActive && !onTv) {
            previewIdDelegate.value = ch.streamId
        } else {
            guarded(lockOwner, locksRead, lockedCats, lockedIds, stateDelegate, ch, playAction(vm, ch, leavingDelegate, onOpenPlayer))
        }
    }
}
