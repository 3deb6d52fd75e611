package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AutostartCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {

    /**
     * Emits the autostart flag read from the preferences, false if unset.
     *
     * @param value the preferences from the store
     */
    override suspend fun emit(value: T) {
        // The cast requires Preferences items, and a stored false and an absent key both emit
        // false.
        collector.emit(
            (value as Preferences)[AppPrefs.Keys.AUTOSTART] ?: false,
        )
    }
}
