package live.xproject.xplay.data.remote

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.EpgResponse
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.LoginResponse
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.model.VodStream
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The panel's player_api.php. Every call carries the line's username and password; a null
 * category or search query is left out of the request.
 */
interface XtreamApi {
    /** With no action the panel answers with user_info and server_info. */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String,
    ): LoginResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<LiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<VodStream>

    /** The movie list as the panel sent it, for callers that parse it themselves. */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreamsRaw(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("search") search: String? = null,
    ): ResponseBody

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int,
    ): VodInfoResponse

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    @GET("player_api.php?action=get_series")
    suspend fun series(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<SeriesStream>

    /** The series list as the panel sent it, for callers that parse it themselves. */
    @GET("player_api.php?action=get_series")
    suspend fun seriesRaw(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("search") search: String? = null,
    ): ResponseBody

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
    ): SeriesInfoResponse

    /** The channel's next [limit] programmes, titles base64-encoded. */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int = 10,
    ): EpgResponse

    /** Every programme the panel holds for the channel, past ones included. */
    @GET("player_api.php?action=get_simple_data_table")
    suspend fun fullEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
    ): EpgResponse
}
