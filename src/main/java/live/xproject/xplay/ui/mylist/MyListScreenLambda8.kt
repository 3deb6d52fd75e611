package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Captures the screen's lists, callbacks and repository so the lazy list content can be passed as
 * an object. Each call rebuilds the content from these captured values.
 */
internal class MyListScreenLambda8(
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
    override fun invoke(scope: LazyListScope) {
        // The argument order must match buildMyListContent. Several parameters share a type (the
        // three lists, the two id callbacks), so a swapped pair still compiles.
        buildMyListContent(
            this@MyListScreenLambda8.isAllEmpty,
            this@MyListScreenLambda8.liveFavs,
            this@MyListScreenLambda8.vodFavs,
            this@MyListScreenLambda8.seriesFavs,
            this@MyListScreenLambda8.onOpenRecordings,
            this@MyListScreenLambda8.onOpenDownloads,
            this@MyListScreenLambda8.continueList,
            this@MyListScreenLambda8.repo,
            this@MyListScreenLambda8.onOpenPlayer,
            this@MyListScreenLambda8.lockedCats,
            this@MyListScreenLambda8.lockedChs,
            this@MyListScreenLambda8.onOpenVod,
            this@MyListScreenLambda8.onOpenSeries,
            scope,
        )
    }
}
