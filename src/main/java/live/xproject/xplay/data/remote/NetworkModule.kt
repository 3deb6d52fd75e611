package live.xproject.xplay.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** One HTTP client and JSON setup for the panel, the app's services and dx. */
object NetworkModule {
    /**
     * Panels are loose: unknown keys are skipped, numbers may come quoted (and strings unquoted),
     * and a null where a default exists takes the default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun retrofit(baseUrl: String, http: OkHttpClient = client): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /** Every call names its full URL, so the base is never used. */
    val configApi: ConfigApi by lazy { retrofit("https://api.example/").create(ConfigApi::class.java) }

    /** Client for the panel at [portal] (scheme, host and port, e.g. `http://host:8080`). */
    fun xtreamApi(portal: String): XtreamApi =
        retrofit(if (portal.endsWith("/")) portal else "$portal/").create(XtreamApi::class.java)

    /** Client for dx; [headers] is read again for every request. */
    fun dxApi(headers: () -> Map<String, String>): DxApi {
        val http = client.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            headers().forEach { (name, value) -> request.header(name, value) }
            chain.proceed(request.build())
        }.build()
        return retrofit("https://dx.example/", http).create(DxApi::class.java)
    }
}
