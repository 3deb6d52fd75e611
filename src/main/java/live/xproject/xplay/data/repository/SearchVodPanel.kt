/*
 * Streams VOD entries from a body, keeping those whose names contain the query, ignoring case.
 */
package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.VodStream
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.StreamingJson

import okhttp3.ResponseBody

private suspend fun searchVodPanel(
    body: ResponseBody,
    q: String,
    seen: HashSet<Int>,
): List<VodStream> = StreamingJson.filterArray(
    NetworkModule.json, VodStream.serializer(), body, 100,
) { it.name.contains(q, ignoreCase = true) && seen.add(it.streamId) }
