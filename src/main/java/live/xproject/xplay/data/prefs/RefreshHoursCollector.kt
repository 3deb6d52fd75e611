package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RefreshHoursCollector<T>(
    private val collector: FlowCollector<Int>,
) : FlowCollector<T> {

    /**
     * Emits the refresh interval in hours read from the preferences, 24 if unset.
     *
     * @param value the preferences from the store
     */
    override suspend fun emit(value: T) {
        // A stored 24 and a missing key both emit 24, and items that are not Preferences throw
        // ClassCastException.
        collector.emit(
            (value as Preferences)[AppPrefs.Keys.REFRESHH] ?: 24,
        )
    }
}
