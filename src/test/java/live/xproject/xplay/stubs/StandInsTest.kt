package live.xproject.xplay.stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The harness: inside Robolectric, the panel over the hosts file and a maker's host over https. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInsTest {
    @Test fun panelAndMakerServicesAnswer() {
        StandIns.start()
        val client = OkHttpClient()
        fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { JSONObject(it.body!!.string()) }
        val login = get("http://line.example.com:8080/player_api.php?username=demo&password=demo123")
        assertEquals(1, login.getJSONObject("user_info").getInt("auth"))
        assertEquals("XPlay", get("https://config.example/config.php?t=").getString("app_name"))
    }
}
