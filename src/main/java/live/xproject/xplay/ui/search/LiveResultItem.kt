/*
 * Renders one live-channel row per list index inside a lazy list and works out its lock badges
 * from the two lock-set states each time it composes. On tap it stores a PlayItem, built from the
 * stream and the repository's live URL, in Playback.current and only then calls onOpenPlayer, so
 * the player finds the item already set.
 */
package live.xproject.xplay.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback

/**
 * A single live-channel result row. Tapping sets the playback state for the
 * tapped stream and opens the player.
 */
internal class LiveResultItem(
    private val items: List<LiveStream>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        // Reading lockedCats.value and lockedChs.value during composition means a change to either
        // set recomposes this row.
        val lockedFlag = ParentalLock.isLocked(s.streamId, s.categoryId, lockedCats.value, lockedChs.value)
        val isOpen = ParentalLock.isLockOpen(s.streamId, s.categoryId, lockedCats.value, lockedChs.value)
        // Catch-up is flagged only when tvArchive is exactly 1; any other value, such as 2, gives
        // false.
        ResultRow(
            primary = s.name,
            imageUrl = s.streamIcon,
            isLive = true,
            isLocked = lockedFlag,
            isLockOpen = isOpen,
            onTap = {
                Playback.current =
                    PlayItem(
                        title = s.name,
                        url = repo.liveUrl(s.streamId),
                        isLive = true,
                        streamId = s.streamId,
                        logo = s.streamIcon,
                        hasArchive = s.tvArchive == 1,
                        categoryId = s.categoryId,
                    )
                onOpenPlayer()
            },
        )
    }
}
