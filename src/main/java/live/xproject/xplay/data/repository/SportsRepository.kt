/*
 * Fetches one day's sports schedule for the given date, and turns any thrown error into null.
 */
package live.xproject.xplay.data.repository

import live.xproject.xplay.data.model.SportsResponse
import live.xproject.xplay.data.remote.NetworkModule

/** Sports schedule from the sports.php feed. */
class SportsRepository {
    private val base = "https://api.example/api/sports.php"
    private val tenant = ""

    suspend fun day(date: String, live: Boolean): SportsResponse? = runCatching {
        // The live flag is sent as 1 for true and 0 for false, for example live=1.
        NetworkModule.configApi.sports("$base?t=$tenant&d=$date&live=${if (live) 1 else 0}")
    }.getOrNull()
}
