package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RecVolumeCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {

    /**
     * Emits the RECVOL value read from the preferences, empty if unset.
     *
     * @param value the preferences from the store
     */
    override suspend fun emit(value: T) {
        // An empty stored string and an absent key emit the same value, and items must be
        // Preferences.
        collector.emit(
            (value as Preferences)[AppPrefs.Keys.RECVOL] ?: "",
        )
    }
}
