/*
 * Defines one serializable channel entry for kotlinx.serialization.
 */
package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are missing.
 */
@Serializable
data class RecentChannel(
    val streamId: Int = 0,
    val name: String = "",
    val num: Int = 0,
    val logo: String? = null,
    val archive: Boolean = false,
    val at: Long = 0L,
)
