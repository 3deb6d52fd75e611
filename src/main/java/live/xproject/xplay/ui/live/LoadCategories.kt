/*
 * Asks the view model's repository for live categories and returns its result unchanged.
 */
package live.xproject.xplay.ui.live

private suspend fun LiveViewModel.loadCategories() = repo.liveCategories()
