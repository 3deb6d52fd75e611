package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/**
 * Defaults let stored profiles lacking isKids, pin or avatar still decode.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val color: Long,
    val isKids: Boolean = false,
    /** Optional PIN gating this profile; blank = open. */
    val pin: String = "",
    val avatar: String = "",
)
