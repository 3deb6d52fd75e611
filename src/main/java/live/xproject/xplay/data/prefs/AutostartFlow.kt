/*
 * Each upstream value, which must be non-null Preferences, becomes the autostart flag, false when
 * the key is unset.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutostartFlow(
    private val upstream: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutostartCollector(collector))
    }
}
