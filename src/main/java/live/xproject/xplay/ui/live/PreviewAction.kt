/*
 * Sets the preview id to the channel's stream id, but only when both captured flags allow it.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.model.LiveStream

internal class PreviewAction(internal val previewActive: Boolean, internal val onTv: Boolean, internal val ch: LiveStream, internal val previewId: MutableState<Int?>): () -> Unit {
    /**
     * With previewActive true and onTv false, nothing is written and previewId keeps its previous
     * value.
     */
    override fun invoke() { if (previewActive && onTv) previewId.value = ch.streamId }
}
