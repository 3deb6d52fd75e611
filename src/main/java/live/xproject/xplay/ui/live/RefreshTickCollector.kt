/*
 * Reloads the view model only for refresh ticks newer than the last seen number.
 */
package live.xproject.xplay.ui.live

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import live.xproject.xplay.core.RefreshBus

private class RefreshTickCollector(private val seen: Ref.IntRef, private val model: LiveViewModel) : FlowCollector<RefreshBus.Tick> {
    override suspend fun emit(t: RefreshBus.Tick) {
        // Equal or older n is skipped: with seen 3, tick 3 is ignored, tick 5 reloads and stores
        // 5.
        if (t.n > seen.element) { seen.element = t.n; model.load(silent = t.silent) }
    }
}
