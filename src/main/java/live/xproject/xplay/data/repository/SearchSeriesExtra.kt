package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.SeriesStream

/**
 * Passes the query straight to dx; no filtering happens here.
 */
internal suspend fun XtreamRepository.searchSeriesExtra(q: String): List<SeriesStream> =
    dx.searchSeries(q)
