/*
 * Turns each list it receives into a non-empty flag for downstream.
 */
package live.xproject.xplay.ui.live

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be lists, or the cast throws.
        collector.emit((value as List<*>).isNotEmpty())
    }
}
