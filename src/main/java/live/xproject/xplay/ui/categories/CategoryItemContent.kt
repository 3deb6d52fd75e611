/*
 * Renders one row of a lazy category list. For the category at the given index, it reads the
 * hidden, pinned and locked sets from shared State and builds remembered callbacks for hide, pin,
 * move and lock. It then passes those callbacks and the derived values to CategoryRow. Each
 * callback is cached in its own replace group and rebuilt only when one of its inputs reports a
 * change. The lock callback decides when it runs whether to go through ParentalLock.ask or apply
 * the change at once.
 */
package live.xproject.xplay.ui.categories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/**
 * One instance serves every row: each call picks items[index] and reads the same shared state
 * objects.
 */
class CategoryItemContent(
    private val items: List<Category>,
    private val coroutineScope: CoroutineScope,
    private val prefs: CategoryPrefs,
    private val kind: String,
    private val lockable: Boolean,
    private val lockedState: State<Set<String>>,
    private val hasPin: Boolean,
    private val lockOwner: Any,
    private val hiddenState: State<Set<String>>,
    private val pinnedState: State<List<String>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // A slot of dirty left at zero by the caller is filled here: 4 or 2 for itemScope, and 32
        // or 16 for index, depending on whether the composer reports a change.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((dirty and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When both arguments are reported unchanged and the composer is skipping, the earlier
        // output is kept and nothing below runs.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val category = items[index]
        composer.startReplaceGroup(1250091556)
        val isHidden = hiddenState.value.contains(category.categoryId)
        // pinRank is -1 for an unpinned category; with pinned [a, b, c], category b gets 1 and
        // pinCount is 3.
        val pinRank = pinnedState.value.indexOf(category.categoryId)
        val name = category.categoryName
        val pinCount = pinnedState.value.size
        composer.startReplaceGroup(1148715749)
        // The callback is reused unless scope, prefs, kind or category changed, or nothing has
        // been stored yet.
        val hideInputsChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(prefs) or composer.changed(kind) or composer.changed(category)
        var toggleHide = composer.rememberedValue()
        if (hideInputsChanged || toggleHide === Composer.Empty) {
            toggleHide = LaunchToggleHidden(coroutineScope, prefs, kind, category)
            composer.updateRememberedValue(toggleHide)
        }
        val toggleHideFn = toggleHide as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(1148719205)
        val pinInputsChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(prefs) or composer.changed(kind) or composer.changed(category)
        var pin = composer.rememberedValue()
        if (pinInputsChanged || pin === Composer.Empty) {
            pin = LaunchTogglePinned(coroutineScope, prefs, kind, category)
            composer.updateRememberedValue(pin)
        }
        val pinFn = pin as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(1148722411)
        val moveInputsChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(prefs) or composer.changed(kind) or composer.changed(category)
        var move = composer.rememberedValue()
        if (moveInputsChanged || move === Composer.Empty) {
            move = LaunchMovePinned(coroutineScope, prefs, kind, category)
            composer.updateRememberedValue(move)
        }
        // Unlike hide and pin, move takes an Int argument.
        val moveFn = move as Function1<Int, Unit>
        composer.endReplaceGroup()
        // When the list is not lockable, CategoryRow receives null instead of true or false.
        val isLocked: Boolean? = if (lockable) lockedState.value.contains(category.categoryId) else null
        composer.startReplaceGroup(1148729554)
        // This cache depends on lockedState, hasPin and lockOwner instead of prefs and kind.
        val lockInputsChanged = composer.changed(category) or composer.changed(lockedState) or composer.changedInstance(coroutineScope) or composer.changed(hasPin) or composer.changedInstance(lockOwner)
        var toggleLock = composer.rememberedValue()
        if (lockInputsChanged || toggleLock === Composer.Empty) {
            // The locked set is read when the lambda runs, so a cached lambda still toggles from
            // the current state.
            val lock: () -> Unit = {
                val id = category.categoryId
                val newValue = !lockedState.value.contains(id)
                val apply = LaunchSetLiveCategoryLocked(coroutineScope, id, newValue)
                // Unlocking needs the parental PIN when one is set
                if (!newValue && hasPin) {
                    // The change is handed to ParentalLock with lockOwner rather than applied
                    // here. Locking, or unlocking without a PIN, applies at once.
                    ParentalLock.ask(lockOwner, ApplyAction(apply))
                } else {
                    apply()
                }
            }
            composer.updateRememberedValue(lock)
            toggleLock = lock
        }
        val toggleLockFn = toggleLock as Function0<Unit>
        composer.endReplaceGroup()
        CategoryRow(name, isHidden, pinRank, pinCount, toggleHideFn, pinFn, moveFn, isLocked, toggleLockFn)
        // Closes the outer group opened before the state was read.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
