/*
 * Exposes an upstream flow of lists as a flow of non-empty flags, via NonEmptyCollector.
 */
package live.xproject.xplay.ui.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NonEmptyFlow(private val upstream: Flow<Any>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh upstream collection.
        upstream.collect(NonEmptyCollector(collector))
    }
}
