/*
 * Forwards the channel and the library store to toggleFav when invoked, and keeps no state of its
 * own.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.LibraryStore

internal class ToggleFavoriteAction(internal val ch: LiveStream, internal val library: LibraryStore): () -> Unit {
    override fun invoke() { toggleFav(library, ch) }
}
