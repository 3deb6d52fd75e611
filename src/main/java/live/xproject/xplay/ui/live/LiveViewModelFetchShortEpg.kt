package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.EpgListing

// Part of LiveViewModel, split into its own file.

internal suspend fun LiveViewModel.fetchShortEpg(streamId: Int): List<EpgListing> = repo.shortEpg(streamId)
