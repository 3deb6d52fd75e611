/*
 * Opening catch-up is routed through guarded with the captured lock inputs, live state and
 * channel; guarded decides whether onOpenCatchup runs with the stream id and name.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

internal class OpenCatchupAction(internal val ch: LiveStream, internal val onOpenCatchup: (Int, String) -> Unit, internal val lockOwner: Any?, internal val locksRead: Boolean, internal val lockedCats: Set<String>, internal val lockedIds: Set<Int>, internal val state: State<LiveState>): () -> Unit {
    override fun invoke() { guarded(lockOwner, locksRead, lockedCats, lockedIds, state, ch) { onOpenCatchup(ch.streamId, ch.name) } }
}
