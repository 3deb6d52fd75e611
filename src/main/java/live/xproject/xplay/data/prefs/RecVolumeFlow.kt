/*
 * Each upstream value, which must be non-null Preferences, becomes the RECVOL string, with an
 * empty-string fallback when unset.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecVolumeFlow(
    private val upstream: Flow<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RecVolumeCollector(collector))
    }
}
