/*
 * Requests EPG data for one channel from the view model, passing only its stream id.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

internal class RequestEpgAction(internal val vm: LiveViewModel, internal val ch: LiveStream): () -> Unit {
    override fun invoke() { vm.requestEpg(ch.streamId) }
}
