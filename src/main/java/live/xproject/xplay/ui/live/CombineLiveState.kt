/*
 * Packs categories, channels, loading flag and shown set into one ordered list.
 */
package live.xproject.xplay.ui.live

private suspend fun combineLiveState(
    categories: Set<String>,
    channels: List<String>,
    loading: Boolean,
    shown: Set<String>,
) = listOf(categories, channels, loading, shown)
