/*
 * Each upstream value, which must be non-null Preferences, becomes the REFRESHAT Long, 0 when the
 * key is unset.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshedAtFlow(
    private val upstream: Flow<Any?>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(RefreshedAtCollector(collector))
    }
}
