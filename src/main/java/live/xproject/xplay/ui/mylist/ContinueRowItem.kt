/*
 * Draws the continue-watching row as one item of an outer lazy list: a horizontal LazyRow of
 * ContinueCard entries taken from continueList. Tapping a card builds a stream URL from the
 * repository, stores a PlayItem in Playback.current and then calls onOpenPlayer.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback

internal class ContinueRowItem(
    private val continueList: State<List<ContinueItem>>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
) {
    /**
     * A series item plays the episode URL built from episodeId, and any other type plays the VOD
     * URL built from id. The saved positionMs goes into the PlayItem, which is set before
     * onOpenPlayer runs.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // continueList.value is read inside the row's content, so a new list refreshes the cards.
        // With key null, items are tracked by their position.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = {
                val list = continueList.value
                items(
                    count = list.size,
                    key = null,
                    contentType = ContinueContentType(NullContentType, list),
                    itemContent = { index: Int ->
                        val item = list[index]
                        ContinueCard(item = item, onClick = {
                            val streamUrl = if (item.type == "series") repo.seriesUrl(item.episodeId ?: "", item.ext) else repo.vodUrl(item.id, item.ext)
                            Playback.current = PlayItem(item.title, streamUrl, false, item.subtitle, 0, null, false, item.type, item.id, item.poster, item.ext, item.episodeId, item.positionMs)
                            this@ContinueRowItem.onOpenPlayer.invoke()
                        })
                    },
                )
            },
        )
    }
}
