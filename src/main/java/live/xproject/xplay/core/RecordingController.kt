package live.xproject.xplay.core

import kotlinx.coroutines.flow.MutableStateFlow

// Process-wide id of the stream currently being recorded, or null.
object RecordingController {
    /**
     * Setting the same id again emits nothing, because StateFlow skips equal values.
     */
    val activeStreamId = MutableStateFlow<Int?>(null)
}
