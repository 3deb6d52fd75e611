package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import live.xproject.xplay.data.model.LiveStream

/**
 * The multiview tiles, kept for the whole session so leaving for the player and coming back finds
 * them as they were.
 */
object MultiviewState {
    /** Four tiles: a 2x2 grid. */
    const val MAX = 4

    val tiles: SnapshotStateList<LiveStream> = mutableStateListOf()

    /** False when the grid is full; a channel already shown is not added twice. */
    fun add(ch: LiveStream): Boolean {
        if (tiles.any { it.streamId == ch.streamId }) return true
        if (tiles.size >= MAX) return false
        tiles.add(ch)
        return true
    }

    fun remove(ch: LiveStream) {
        val i = tiles.indexOfFirst { it.streamId == ch.streamId }
        if (i >= 0) tiles.removeAt(i)
    }
}
