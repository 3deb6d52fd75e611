/*
 * Checks or redeems this device's license against one endpoint, with both calls sending the same
 * device id; any thrown error, network or parsing, comes back as null instead.
 */
package live.xproject.xplay.data.repository

import android.content.Context
import android.provider.Settings
import live.xproject.xplay.data.model.LicenseStatus
import live.xproject.xplay.data.remote.NetworkModule

/** Activation codes, checked and redeemed against the API. */
class LicenseRepository(context: Context) {
    /**
     * Falls back to "unknown" when the lookup throws, gives null or gives a blank string.
     */
    val deviceId: String =
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "unknown"

    private val base = "https://api.example/api/license.php"

    suspend fun check(): LicenseStatus? = runCatching {
        NetworkModule.configApi.license("$base?action=check&device=$deviceId")
    }.getOrNull()

    suspend fun redeem(code: String): LicenseStatus? = runCatching {
        // The code is trimmed but not URL-encoded before it is put into the query.
        NetworkModule.configApi.license("$base?action=redeem&device=$deviceId&code=${code.trim()}")
    }.getOrNull()
}
