/*
 * Each upstream value, which must be non-null Preferences, becomes the subtitle language string,
 * "off" when the key is unset.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleLangFlow(
    private val upstream: Flow<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SubtitleLangCollector(collector))
    }
}
