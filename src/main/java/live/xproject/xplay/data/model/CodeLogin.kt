/*
 * Serializable login data; each field has a default, so missing keys decode to empty values or
 * null.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CodeLogin(
    val username: String = "",
    val password: String = "",
    val portals: List<Portal> = emptyList(),
    val error: String? = null
)
