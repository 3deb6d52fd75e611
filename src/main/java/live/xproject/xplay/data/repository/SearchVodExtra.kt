package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.VodStream

/**
 * Passes the query straight to dx; no filtering happens here.
 */
internal suspend fun XtreamRepository.searchVodExtra(q: String): List<VodStream> =
    dx.searchVod(q)
