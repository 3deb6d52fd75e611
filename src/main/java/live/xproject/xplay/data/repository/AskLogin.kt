/*
 * Authenticates, turning any failure into null instead of throwing.
 */
package live.xproject.xplay.data.repository

import java.util.concurrent.CancellationException

import live.xproject.xplay.data.model.LoginResponse
import live.xproject.xplay.data.remote.XtreamApi

private suspend fun askLogin(api: XtreamApi, user: String, pass: String): LoginResponse? = try {
    api.authenticate(user, pass)
} catch (e: CancellationException) {
    // Rethrown so cancellation still stops the coroutine rather than looking like a failed login.
    throw e
} catch (e: Throwable) {
    null
}
