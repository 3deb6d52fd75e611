/*
 * Holds one immutable login state: portal list and choice, text fields, including port as a
 * string, and status flags.
 */
package live.xproject.xplay.ui.login

import live.xproject.xplay.data.model.Portal

data class LoginState(
    val portals: List<Portal> = emptyList(),
    val selectedPortal: Portal? = null,
    val username: String = "",
    val password: String = "",
    val code: String = "",
    val host: String = "",
    val port: String = "",
    val useCode: Boolean = false,
    val loading: Boolean = false,
    val configLoading: Boolean = true,
    val error: String? = null,
    val success: Boolean = false,
    val pairCode: String? = null,
)
