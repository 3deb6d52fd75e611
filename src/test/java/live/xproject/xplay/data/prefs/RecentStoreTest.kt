/*
 * Drives RecentStore with a mutable profile flow and an account lambda, and reads the list back
 * after each step. A zero stream id is dropped. Recording an entry again moves it forward but
 * keeps its channel number. The list is capped at RecentStore.MAX. Switching the profile flow or
 * the captured account var gives a separate empty list.
 */
package live.xproject.xplay.data.prefs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.data.model.LiveStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Recent channels, per profile and account, newest first; the test leaves the store empty. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecentStoreTest {
    @Test fun recentChannelsNewestFirstPerProfileAndAccount() = runBlocking {
        val profile = MutableStateFlow("main")
        var account = "acc1"
        val recent = RecentStore(RuntimeEnvironment.getApplication(), profile) { account }
        recent.add(LiveStream(num = 3, name = "News", streamId = 10, streamIcon = "news.png", tvArchive = 1))
        val news = recent.channelsOnce().single()
        // add copies the LiveStream's icon into logo, turns tvArchive 1 into archive true, and
        // stamps a positive time in at.
        assertEquals(Triple("news.png", true, true), Triple(news.logo, news.archive, news.at > 0))
        recent.record(RecentChannel(11, "Sport"))
        recent.record(RecentChannel(0, "No id"))       // not recorded
        recent.record(RecentChannel(10, "News"))       // moves to the front, keeps its number
        // Channel 10 keeps num 3 from the earlier add, while 11 has num 0 because its
        // RecentChannel was built without one.
        assertEquals(listOf(10 to 3, 11 to 0), recent.channelsOnce().map { it.streamId to it.num })
        (100..120).forEach { recent.record(RecentChannel(it, "Ch $it")) }
        // The range 100..120 adds 21 more ids, far past the cap, so only MAX entries remain.
        assertEquals(RecentStore.MAX, recent.channelsOnce().size)

        profile.value = "kids"
        assertTrue(recent.channelsOnce().isEmpty())
        profile.value = "main"; account = "acc2"
        assertTrue(recent.channelsOnce().isEmpty())
        account = "acc1"
        recent.clear()
        assertTrue(recent.channelsOnce().isEmpty())
    }
}
