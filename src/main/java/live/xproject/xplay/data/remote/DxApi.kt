/*
 * Retrofit GET calls to dx's api.php. Each picks its operation with a fixed action query and
 * decodes into the same model types XtreamApi returns, so dx results can sit beside the panel's.
 * No credentials are passed as parameters here.
 */
package live.xproject.xplay.data.remote

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.model.VodStream
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The dx catalogue: movies and series beside the panel's, answered in the panel's own shapes.
 * Who is asking travels in the headers [NetworkModule.dxApi] adds.
 */
interface DxApi {
    /**
     * This relative path resolves against the base set in NetworkModule.dxApi.
     */
    @GET("api.php?action=vod_categories")
    suspend fun vodCategories(): List<Category>

    @GET("api.php?action=vod_list")
    suspend fun vodList(@Query("category_id") categoryId: String): List<VodStream>

    /**
     * Retrofit URL-encodes q and appends it after the fixed action parameter.
     */
    @GET("api.php?action=search_vod")
    suspend fun searchVod(@Query("q") query: String): List<VodStream>

    @GET("api.php?action=vod_info")
    suspend fun vodInfo(@Query("vod_id") vodId: Int): VodInfoResponse

    @GET("api.php?action=series_categories")
    suspend fun seriesCategories(): List<Category>

    @GET("api.php?action=series_list")
    suspend fun seriesList(@Query("category_id") categoryId: String): List<SeriesStream>

    @GET("api.php?action=search_series")
    suspend fun searchSeries(@Query("q") query: String): List<SeriesStream>

    /**
     * Ids are plain Ints, in the same numeric range that DxIds.isDxId checks.
     */
    @GET("api.php?action=series_info")
    suspend fun seriesInfo(@Query("series_id") seriesId: Int): SeriesInfoResponse
}
