package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SubtitleLangCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {

    /**
     * Emits the subtitle language read from the preferences, "off" if unset.
     *
     * @param value the preferences from the store
     */
    override suspend fun emit(value: T) {
        // Items that are not Preferences throw ClassCastException and end collection, and a stored
        // "off" looks the same as an absent key.
        collector.emit(
            (value as Preferences)[AppPrefs.Keys.SUBLANG] ?: "off",
        )
    }
}
