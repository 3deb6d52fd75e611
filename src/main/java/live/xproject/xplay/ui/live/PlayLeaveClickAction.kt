/*
 * Unguarded counterpart of PlayLeaveAction: sets leaving to true, then asks the view model to play
 * the channel and open the player through its callback.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.model.LiveStream

internal class PlayLeaveClickAction(internal val vm: LiveViewModel, internal val ch: LiveStream, internal val leaving: MutableState<Boolean>, internal val onOpenPlayer: () -> Unit): () -> Unit {
    override fun invoke() { leaving.value = true; vm.play(ch) { onOpenPlayer() } }
}
