/*
 * Starts playback of a channel and leaves the list, with the whole step wrapped in guarded
 * together with the captured lock inputs and state.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

internal class PlayLeaveAction(internal val ch: LiveStream, internal val vm: LiveViewModel, internal val leaving: MutableState<Boolean>, internal val onOpenPlayer: () -> Unit, internal val lockOwner: Any?, internal val locksRead: Boolean, internal val lockedCats: Set<String>, internal val lockedIds: Set<Int>, internal val state: State<LiveState>): () -> Unit {
    /**
     * leaving is set before vm.play is called, and onOpenPlayer is passed to play as a callback
     * rather than called here.
     */
    override fun invoke() { guarded(lockOwner, locksRead, lockedCats, lockedIds, state, ch) { leaving.value = true; vm.play(ch) { onOpenPlayer() } } }
}
