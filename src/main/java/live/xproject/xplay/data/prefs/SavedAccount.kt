package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/**
 * One saved account. The [key] identifies an account as portal + username;
 * two accounts on the same portal differ by username.
 */
@Serializable
data class SavedAccount(
    val portal: String,
    val username: String,
    val password: String,
    val name: String = ""
) {
    /**
     * Recomputed on each read and never serialized, having no backing field; portal "tv", username
     * "ann" gives "tv|ann".
     */
    val key: String get() = "$portal|$username"

    /** Display label; falls back to the username when the name is blank. */
    val label: String get() = name.ifBlank { username }
}
