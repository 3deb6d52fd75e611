/*
 * Packages a pin toggle for one fixed category as a no-argument callback that launches
 * togglePinnedCategory on the given scope.
 */
package live.xproject.xplay.ui.categories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/** Launches the pin toggle for [category] on [scope]. */
class LaunchTogglePinned(
    private val scope: CoroutineScope,
    private val prefs: CategoryPrefs,
    private val kind: String,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        // Invoke returns before the toggle runs, so callers cannot observe its result.
        scope.launch { togglePinnedCategory(prefs, kind, category) }
    }
}
