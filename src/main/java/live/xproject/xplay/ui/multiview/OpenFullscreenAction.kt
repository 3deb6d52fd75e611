/*
 * Starts full-screen playback from a multiview tile. On invoke it sets Playback.current to a live
 * PlayItem for the chosen stream, using a URL the repository builds from the stream id. It then
 * replaces Playback.channels with one ZapChannel per tile, in tile order, and calls
 * onOpenFullscreen last, so the full-screen view opens with both values already set. Only a
 * tvArchive value of exactly 1 counts as having an archive.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.snapshots.SnapshotStateList
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel

internal class OpenFullscreenAction(
    private val ch: LiveStream,
    private val repo: XtreamRepository,
    private val tiles: SnapshotStateList<LiveStream>,
    private val onOpenFullscreen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Play the picked tile and hand all tiles to the player as its channel list.
        Playback.current =
            PlayItem(
                title = ch.name,
                url = repo.liveUrl(ch.streamId),
                isLive = true,
                streamId = ch.streamId,
                logo = ch.streamIcon,
                hasArchive = ch.tvArchive == 1,
                categoryId = ch.categoryId,
            )
        // map builds a new list from the tiles as they are now, so tiles added or removed later do
        // not change the player's channel list.
        Playback.channels =
            tiles.map { t ->
                ZapChannel(
                    t.num,
                    t.name,
                    t.streamId,
                    t.streamIcon,
                    t.tvArchive == 1,
                    t.categoryId
                )
            }
        onOpenFullscreen()
    }
}
