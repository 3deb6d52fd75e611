/*
 * Requests shortEpg data from the repository using the channel's streamId.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

private suspend fun LiveViewModel.loadNowTitle(channel: LiveStream) = repo.shortEpg(channel.streamId)
