/*
 * Draws one live favourite as a logo card. It reads both locked sets from their State holders, so
 * the card recomposes whenever either set changes. It asks ParentalLock whether the item's id is
 * locked and whether its lock is open, then hands both flags and a click action to LogoCard.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.repository.XtreamRepository

// Content of one live favourite in the row: a logo card showing its parental-lock state.
internal class LiveFavItemContent(
    private val items: List<FavItem>,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val locked = ParentalLock.isLocked(item.id, null, lockedCats.value, lockedChs.value)
        val unlocked = ParentalLock.isLockOpen(item.id, null, lockedCats.value, lockedChs.value)
        // Keyed on item, repo and onOpenPlayer, so the same action object is reused across
        // recompositions until one of them changes.
        val onClick = remember(item, repo, onOpenPlayer) {
            FavoriteClickAction(item, repo, onOpenPlayer)
        }
        LogoCard(item = item, isLocked = locked, isUnlocked = unlocked, onClick = onClick)
    }
}
