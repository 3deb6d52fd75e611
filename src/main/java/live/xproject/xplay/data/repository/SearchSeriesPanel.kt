/*
 * Streams series from a body, keeping those whose names contain the query, ignoring case.
 */
package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.StreamingJson

import okhttp3.ResponseBody

private suspend fun searchSeriesPanel(
    body: ResponseBody,
    q: String,
    seen: HashSet<Int>,
): List<SeriesStream> = StreamingJson.filterArray(
    NetworkModule.json, SeriesStream.serializer(), body, 100,
) { it.name.contains(q, ignoreCase = true) && seen.add(it.seriesId) }
