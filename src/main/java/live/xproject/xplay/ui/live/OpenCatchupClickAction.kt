/*
 * Opens catch-up directly with the channel's stream id and name, with no guarded step in between.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

internal class OpenCatchupClickAction(internal val onOpenCatchup: (Int, String) -> Unit, internal val ch: LiveStream): () -> Unit {
    override fun invoke() { onOpenCatchup(ch.streamId, ch.name) }
}
