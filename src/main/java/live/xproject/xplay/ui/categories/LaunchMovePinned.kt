package live.xproject.xplay.ui.categories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/** Launches a pinned-order move for [category] on [scope], using the value passed at call time. */
class LaunchMovePinned(
    private val scope: CoroutineScope,
    private val prefs: CategoryPrefs,
    private val kind: String,
    private val category: Category,
) : (Int) -> Unit {
    /**
     * Section and category are fixed at construction while delta varies per call, so one instance
     * serves every move direction.
     */
    override fun invoke(delta: Int) {
        scope.launch { movePinnedCategory(prefs, kind, category, delta) }
    }
}
