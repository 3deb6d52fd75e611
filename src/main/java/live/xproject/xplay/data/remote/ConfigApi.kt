/*
 * Retrofit GET calls to the app's own services. Each passes the whole request address through
 * @Url, which overrides the Retrofit base, and decodes the answer into its model type with
 * NetworkModule's JSON converter.
 */
package live.xproject.xplay.data.remote

import live.xproject.xplay.data.model.CodeLogin
import live.xproject.xplay.data.model.LicenseStatus
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.data.model.SportsResponse
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.data.model.TrialResponse
import retrofit2.http.GET
import retrofit2.http.Url

/** The app's own services. Each call takes the full URL its caller builds. */
interface ConfigApi {
    /**
     * A non-2xx answer throws HttpException instead of returning a value.
     */
    @GET suspend fun fetch(@Url url: String): RemoteConfig
    @GET suspend fun resolveCode(@Url url: String): CodeLogin
    @GET suspend fun license(@Url url: String): LicenseStatus
    @GET suspend fun sports(@Url url: String): SportsResponse
    @GET suspend fun trial(@Url url: String): TrialResponse
    @GET suspend fun trialInfo(@Url url: String): TrialInfo
}
