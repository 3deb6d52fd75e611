/*
 * Asks the repository for live streams of one category id, possibly null.
 */
package live.xproject.xplay.ui.live

private suspend fun LiveViewModel.loadChannels(catId: String?) = repo.liveStreams(catId)
