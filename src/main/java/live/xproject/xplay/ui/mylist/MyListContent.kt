/*
 * Packs the My List screen's lists, state holders and navigation callbacks into a single
 * LazyListScope function. Invoking it forwards every captured value to buildMyListContent, with
 * the scope as the last argument. The class holds no logic of its own beyond that forwarding.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * continueList, lockedCats and lockedChs are kept as State and passed on unread, so their current
 * values are read later rather than fixed here. isAllEmpty and the three favourite lists are plain
 * values, fixed when this object is built.
 */
internal class MyListContent(
    private val isAllEmpty: Boolean,
    private val liveFavs: List<FavItem>,
    private val vodFavs: List<FavItem>,
    private val seriesFavs: List<FavItem>,
    private val onOpenRecordings: () -> Unit,
    private val onOpenDownloads: () -> Unit,
    private val continueList: State<List<ContinueItem>>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val onOpenVod: (Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call forwards the same captured values, and nothing is cached between calls.
     */
    override fun invoke(scope: LazyListScope) {
        // The argument order must match buildMyListContent. Several parameters share a type (the
        // three lists, the two id callbacks), so a swapped pair still compiles.
        buildMyListContent(
            this@MyListContent.isAllEmpty,
            this@MyListContent.liveFavs,
            this@MyListContent.vodFavs,
            this@MyListContent.seriesFavs,
            this@MyListContent.onOpenRecordings,
            this@MyListContent.onOpenDownloads,
            this@MyListContent.continueList,
            this@MyListContent.repo,
            this@MyListContent.onOpenPlayer,
            this@MyListContent.lockedCats,
            this@MyListContent.lockedChs,
            this@MyListContent.onOpenVod,
            this@MyListContent.onOpenSeries,
            scope,
        )
    }
}
