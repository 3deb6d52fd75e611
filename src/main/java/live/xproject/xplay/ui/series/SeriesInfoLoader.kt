/*
 * Fetches series details for one series id from the repository, suspending until the call returns.
 */
package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.repository.XtreamRepository

private suspend fun loadSeriesInfo(repo: XtreamRepository, seriesId: Int): SeriesInfoResponse =
    repo.seriesInfo(seriesId)
