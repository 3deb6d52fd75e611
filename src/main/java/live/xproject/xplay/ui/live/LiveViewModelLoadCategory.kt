package live.xproject.xplay.ui.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.repository.looksUnreachable

// Part of LiveViewModel, split into its own file.

/**
 * Fetches channels for a category (or "recent" / catch-up channels).
 * If the masked edge just died, fail over ([looksUnreachable] -> [repo].failover)
 * and reload the category.
 */
internal suspend fun LiveViewModel.loadCategory(id: String, catchup: Boolean) {
    // Parental lock: if this category is locked and the parental lock is still locked, don't fetch
    // or show its channels — hold the grid empty. Recent/Catch-up aren't parental categories,
    // so they bypass this.
    if (id != LiveViewModel.CATCHUP_ID &&
        id != LiveViewModel.RECENT_ID &&
        !ParentalLock.isUnlocked()
    ) {
        val locked = ServiceLocator.locks.lockedLiveCategoriesOnce()
        if (id in locked) {
            // Still focused on this locked category (else ignore a stale event): dismiss any stale
            // channel grid behind the lock screen.
            if (_state.value.selectedCategory == id) {
                heldCategory = id
                // Clearing loading and recent here leaves no spinner and no recent-mode state
                // behind the lock.
                _state.update { it.copy(channels = emptyList(), loading = false, channelsFromRecent = false) }
            }
            return
        }
    }
    val wantsRecent = id == LiveViewModel.RECENT_ID
    // Remember which edge we fetched from, so a failover starts from that one.
    val startedOn = repo.portalUrl
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Catch-up is checked first, so a catch-up load never looks at whether id is
            // "__recent__".
            when {
                catchup -> repo.archiveChannels()
                wantsRecent -> recentRows()
                else -> repo.liveStreams(id)
            }
        }
    }
    result.onSuccess { channels ->
        if (_state.value.selectedCategory != id) return       // superseded by a faster category
        _state.update {
            it.copy(
                channelsFromRecent = wantsRecent,
                channels = if (wantsRecent) withIndexedCategories(channels) else channels,
                loading = false,
            )
        }
        if (wantsRecent) fillRecentCategories()
    }.onFailure { t ->
        if (looksUnreachable(t) && repo.failover(startedOn)) {
            // The edge has been switched. Reload through selectCategory only if this category is
            // still selected, and return before the error update so the retry decides the outcome.
            if (_state.value.selectedCategory == id) selectCategory(id, true)
            return
        }
        // Superseded by a faster category switch — don't let the cancelled
        // request overwrite the new category's state with an error.
        if (_state.value.selectedCategory != id) return
        // Keep the category grid intact; just flag the failure, then replace the
        // generic message with the account-specific one while the error is still shown.
        _state.update { it.copy(loading = false, error = str(R.string.error_live)) }
        val detail = str(AccountState.messageFor(repo, R.string.error_live))
        // The account message is looked up after the first update. Apply it only if nothing has
        // cleared the error in the meantime.
        _state.update { if (it.error != null) it.copy(error = detail) else it }
    }
}
