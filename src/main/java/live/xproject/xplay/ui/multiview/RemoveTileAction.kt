/*
 * Removes a tile from the shared MultiviewState and, if that tile held focus, moves focus to
 * another tile.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.MutableIntState
import live.xproject.xplay.data.model.LiveStream

internal class RemoveTileAction(
    private val ch: LiveStream,
    private val focusedId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Removal runs first, so firstOrNull below cannot return the tile being removed.
        MultiviewState.remove(ch)
        // Focus goes to the first remaining tile, or to -1 when no tiles are left.
        if (focusedId.intValue == ch.streamId) {
            focusedId.intValue = MultiviewState.tiles.firstOrNull()?.streamId ?: -1
        }
    }
}
