package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsSpecialMap10(
    private val upstream: Flow<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection subscribes to upstream anew and emits one String per upstream item.
        upstream.collect(AppPrefsSpecialMap10Collector(collector))
    }
}
