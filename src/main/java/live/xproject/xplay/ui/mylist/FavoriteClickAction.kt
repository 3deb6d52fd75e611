/*
 * Click handler that plays a favourite as a live stream. It builds the URL from the favourite's id
 * and stores a PlayItem in Playback.current.
 */
package live.xproject.xplay.ui.mylist

import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback

internal class FavoriteClickAction(
    private val fav: FavItem,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        val streamUrl = repo.liveUrl(fav.id)
        Playback.current = PlayItem(fav.title, streamUrl, true, null, fav.id, fav.poster, fav.archive)
        // Runs only after Playback.current is assigned, so the item is already in place when the
        // player opens.
        onOpenPlayer.invoke()
    }
}
