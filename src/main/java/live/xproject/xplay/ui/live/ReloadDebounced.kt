package live.xproject.xplay.ui.live

private suspend fun LiveViewModel.reloadDebounced(ids: List<Any>) {
    // Waits 400 ms, then reloads with load's default arguments.
    kotlinx.coroutines.delay(400)
    load()
}
