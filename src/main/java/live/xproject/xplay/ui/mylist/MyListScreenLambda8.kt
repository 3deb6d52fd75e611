package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Captures the screen's lists, callbacks and repository so the lazy list content can be passed as
 * an object. Each call rebuilds the content from these captured values.
 */
internal class MyListScreenLambda8(
    private val isPhone: Boolean,
    private val continueList: List<*>,
    private val resume: List<*>,
    private val favList: List<*>,
    private val onOpenRecordings: () -> Unit,
    private val onOpenDownloads: () -> Unit,
    private val resumeList: State<*>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
    private val onRemoveResume: State<*>,
    private val onRemoveFav: State<*>,
    private val onPlayWatched: Function1<*, *>,
    private val onOpenVod: Function1<*, *>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The argument order must match buildMyListContent. Several parameters share a type
        // (State<*>, Function1), so a swapped pair still compiles.
        buildMyListContent(
            this@MyListScreenLambda8.isPhone,
            this@MyListScreenLambda8.continueList,
            this@MyListScreenLambda8.resume,
            this@MyListScreenLambda8.favList,
            this@MyListScreenLambda8.onOpenRecordings,
            this@MyListScreenLambda8.onOpenDownloads,
            this@MyListScreenLambda8.resumeList,
            this@MyListScreenLambda8.repo,
            this@MyListScreenLambda8.onOpenPlayer,
            this@MyListScreenLambda8.onRemoveResume,
            this@MyListScreenLambda8.onRemoveFav,
            this@MyListScreenLambda8.onPlayWatched,
            this@MyListScreenLambda8.onOpenVod,
            scope,
        )
    }
}
