/*
 * Decodes panel-shaped JSON into the app's models and checks how loose values come out. Ids and
 * counts accept both numbers and quoted strings. Nulls become defaults or stay null, depending on
 * the field. HTML entities are unescaped, and episodes stay grouped by season. Each test builds
 * its input inline and asserts on the decoded fields, so a change to a model's serializer or to
 * the shared Json settings shows up here first.
 */
package live.xproject.xplay.data

import kotlinx.serialization.builtins.ListSerializer
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.LoginResponse
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.remote.NetworkModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Panels answer in loose JSON; the models read it through NetworkModule.json as the app does. */
class PanelJsonTest {
    /**
     * This is the same instance the network layer uses, so the lenient settings under test are the
     * production ones.
     */
    private val json = NetworkModule.json

    @Test fun loginAnswersGiveAuthExpiryCountsAndServerClock() {
        val ok = json.decodeFromString(LoginResponse.serializer(), """
            {"user_info":{"username":"u","auth":"1","status":"Active","exp_date":1767225600,
             "max_connections":"2","active_cons":0,"is_trial":"0","allowed_output_formats":["ts"]},
             "server_info":{"url":"h","timezone":"Europe/London","timestamp_now":"1700000000"}}
        """)
        val info = ok.userInfo!!
        // The models convert in both directions: auth arrives as the string "1" and reads as the
        // Int 1, while exp_date arrives as a number and reads as the string "1767225600".
        assertEquals(1, info.auth)
        assertEquals("1767225600", info.expDate)
        // active_cons 0 and max_connections "2" both read as strings, whatever their JSON type.
        assertEquals("0", info.activeCons)
        assertEquals("2", info.maxConnections)
        // timestamp_now is a quoted string in the JSON but a Long on the model.
        assertEquals(1700000000L, ok.serverInfo!!.timestampNow)
        assertEquals("Europe/London", ok.serverInfo!!.timezone)
        // A refused login: auth 0, unlimited expiry as null, no server_info.
        val refused = json.decodeFromString(LoginResponse.serializer(), """{"user_info":{"auth":0,"exp_date":null}}""")
        assertEquals(0, refused.userInfo!!.auth)
        // A JSON null for exp_date stays null rather than becoming a default, unlike the channel
        // name in the next test.
        assertNull(refused.userInfo!!.expDate)
        assertNull(refused.serverInfo)
    }

    @Test fun channelsReadIdsAsNumbersOrStringsAndNullsAsDefaults() {
        val rows = json.decodeFromString(ListSerializer(LiveStream.serializer()), """
            [{"num":1,"name":"News &amp; Weather","stream_type":"live","stream_id":"101","stream_icon":"",
              "category_id":5,"tv_archive":"1","tv_archive_duration":"7"},
             {"num":"2","name":null,"stream_id":102,"category_id":"6","tv_archive":0}]
        """)
        // stream_id "101" and 102 both become Ints, category_id 5 and "6" both become Strings, and
        // tv_archive "1" and 0 both become Ints.
        assertEquals(listOf(101, 102), rows.map { it.streamId })
        assertEquals(listOf("5", "6"), rows.map { it.categoryId })
        assertEquals(listOf(1, 0), rows.map { it.tvArchive })
        assertEquals(7, rows[0].tvArchiveDuration)
        // The entity &amp; in the first name is decoded to &, and the second row's null name
        // becomes an empty string.
        assertEquals("News & Weather", rows[0].name)
        assertEquals("", rows[1].name)
    }

    @Test fun seriesAndMovieInfoKeepEpisodesBySeasonAndMovieData() {
        val series = json.decodeFromString(SeriesInfoResponse.serializer(), """
            {"seasons":[],"info":{"name":"Show","cover":"c.jpg","youtube_trailer":"abc"},
             "episodes":{"1":[{"id":"501","episode_num":"2","title":"Two","container_extension":"mkv",
                               "season":1,"info":{"movie_image":"e.jpg","duration":"00:42:00"}}],
                         "2":[{"id":601,"episode_num":1,"title":"Next"}]}}
        """)
        assertEquals("Show", series.info!!.name)
        // episodes is a map keyed by the season number as a string, and each value is that
        // season's episode list.
        assertEquals(setOf("1", "2"), series.episodes.keys)
        val ep = series.episodes["1"]!!.single()
        // episode_num "2" reads as the Int 2, while the second season's numeric id 601 reads as
        // the string "601".
        assertEquals(2, ep.episodeNum)
        assertEquals("e.jpg", ep.info!!.movieImage)
        assertEquals("601", series.episodes["2"]!!.single().id)

        val movie = json.decodeFromString(VodInfoResponse.serializer(), """
            {"info":{"movie_image":"m.jpg","backdrop_path":["b.jpg"],"genre":"Drama","rating":7.5,
                     "youtube_trailer":""},
             "movie_data":{"stream_id":"77","name":"Film","container_extension":"mp4"}}
        """)
        // The numeric rating 7.5 reads as the string "7.5", and the backdrop_path array lands on
        // backdrop.
        assertEquals("7.5", movie.info!!.rating)
        assertEquals(listOf("b.jpg"), movie.info!!.backdrop)
        // movie_data's quoted stream_id "77" becomes the Int 77.
        assertEquals(77, movie.movieData!!.streamId)
        assertEquals("mp4", movie.movieData!!.containerExtension)
    }
}
