package live.xproject.xplay.ui.categories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the Live category lock update for [id] on [scope]. */
class LaunchSetLiveCategoryLocked(
    private val scope: CoroutineScope,
    private val id: String,
    private val lock: Boolean,
) : () -> Unit {
    /**
     * lock is fixed at construction, so locking and unlocking need separate instances; each call
     * launches a new job.
     */
    override fun invoke() {
        scope.launch { setLiveCategoryLocked(id, lock) }
    }
}
