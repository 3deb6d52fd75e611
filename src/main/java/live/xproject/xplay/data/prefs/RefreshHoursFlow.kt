/*
 * Each upstream value, which must be non-null Preferences, becomes the REFRESHH interval in hours,
 * 24 when the key is unset.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshHoursFlow(
    private val upstream: Flow<Any?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RefreshHoursCollector(collector))
    }
}
