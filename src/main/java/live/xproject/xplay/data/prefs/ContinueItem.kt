/*
 * Holds one resumable playback entry, with its identity, display text, and playback position and
 * duration in milliseconds.
 */
package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/**
 * Serialization fills any field absent from stored data with its default: null, or zero for the
 * times.
 */
@Serializable
data class ContinueItem(
    val type: String,
    val id: Int,
    val title: String,
    val poster: String? = null,
    val ext: String? = null,
    val episodeId: String? = null,
    val subtitle: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updated: Long = 0,
)
