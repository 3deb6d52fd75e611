package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.CodeLogin
import live.xproject.xplay.data.model.Portal
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.data.remote.NetworkModule

/** Fetches remote config and resolves shared codes. */
class ConfigRepository {

    suspend fun load(): RemoteConfig {
        // Any exception from the fetch becomes null here instead of propagating.
        val remote = runCatching {
            NetworkModule.configApi.fetch("https://api.example/config.php?t=")
        }.getOrNull()
        // A config with neither portals nor a primary portal is treated like a failed fetch, so
        // the fallback is used.
        return remote?.takeIf { it.portals.isNotEmpty() || it.primaryPortal != null } ?: fallback()
    }

    /** Resolves a shared code to its login; null on failure or when the login has no username or portals. */
    suspend fun resolveCode(code: String): CodeLogin? {
        val body = runCatching {
            NetworkModule.configApi.resolveCode("https://api.example/api/resolve.php?code=$code")
        }.getOrNull()
        return body?.takeIf { it.username.isNotBlank() && it.portals.isNotEmpty() }
    }

    private fun fallback(): RemoteConfig {
        val url = "http://line.example.com:8080"
        return if (url.isNotBlank()) {
            // The one URL is both the only portal and the primary portal, so this config passes
            // the check in load().
            RemoteConfig(
                appName = "XPlay",
                portals = listOf(Portal("Default", url)),
                primaryPortal = url,
            )
        } else {
            RemoteConfig(appName = "XPlay")
        }
    }
}
