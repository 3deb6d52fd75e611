package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/** One scheduled programme reminder. */
@Serializable
data class ScheduledReminder(
    val id: Int,
    val channel: String,
    val programme: String,
    val atMillis: Long
)
