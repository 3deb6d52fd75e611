/*
 * Emits one lazy-list row per category. Each row's lock, open and selected flags come from the
 * locked-category set and the current LiveState. Each row also gets a lock-toggle callback that is
 * kept across recompositions.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.Category

/** Category rail rows: each row shows lock and selection state and keeps its click action remembered. */
internal fun LazyListScope.categoryRailItemContent(
    items: List<Category>,
    lockedCats: Set<String>,
    lockOwner: Any,
    vm: LiveViewModel,
    stateDelegate: State<LiveState>,
) {
    items(items) { cat ->
        val isLocked = ParentalLock.isCategoryLocked(cat.categoryId, lockedCats)
        // Reading the State value inside each item ties that row's recomposition to selection
        // changes.
        val isSelected = cat.categoryId == stateDelegate.value.selectedCategory
        val isOpen = ParentalLock.isCategoryLockOpen(cat.categoryId, lockedCats)
        // The keys are exactly the values the lambda captures, so the same instance survives
        // recomposition and is rebuilt only when one changes, keeping isLocked current.
        val onLockToggle: () -> Unit = remember(isLocked, lockOwner, vm, cat) {
            { CategoryLockToggle(isLocked, lockOwner, vm, cat) }
        }
        CategoryRailItem(
            category = cat,
            isSelected = isSelected,
            isLocked = isLocked,
            isOpen = isOpen,
            onLockToggle = onLockToggle,
        )
    }
}
