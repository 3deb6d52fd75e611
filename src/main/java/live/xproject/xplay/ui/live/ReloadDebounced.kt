/*
 * Waits 400 ms before load; cancelling during the wait skips the load.
 */
package live.xproject.xplay.ui.live

import kotlinx.coroutines.delay

private suspend fun LiveViewModel.reloadDebounced(ids: List<Any>) {
    delay(400)
    load()
}
