package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RefreshedAtCollector<T>(
    private val collector: FlowCollector<Long>,
) : FlowCollector<T> {

    /**
     * Emits the last refresh time read from the preferences, 0 if unset.
     *
     * @param value the preferences from the store
     */
    override suspend fun emit(value: T) {
        // Unset reads as 0L, which is below any positive stored time, and items that are not
        // Preferences throw ClassCastException.
        collector.emit(
            (value as Preferences)[AppPrefs.Keys.REFRESHAT] ?: 0L,
        )
    }
}
