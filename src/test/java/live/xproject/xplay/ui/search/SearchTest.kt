/*
 * Runs the search route in CatalogRouteTest's host, logged in to StandIns.PANEL. One test opens a
 * movie, a series and a live channel from the results and checks what Playback.current holds for
 * the channel. The other checks the no-results message, and that a channel list that failed once
 * is fetched on a later query.
 */
package live.xproject.xplay.ui.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import live.xproject.xplay.R
import live.xproject.xplay.stubs.ServerCalls
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.vod.CatalogRouteTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SearchTest : CatalogRouteTest() {
    /**
     * Clearing first makes each query replace the last one instead of adding to it; onNode needs
     * exactly one node with a set-text action.
     */
    private fun type(q: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(q) }

    @Test fun findsChannelsMoviesAndSeriesEachOpeningItsItem() {
        host("search")
        type("harbour")
        until { seen("Night Harbour") && seen("Harbour Lights") }
        click("Night Harbour")
        until { seen("A harbour pilot finds a ship") }
        back()
        click("Harbour Lights")
        until { seen("Life and trouble in a small fishing port.") }
        back()
        type("bbc")
        click("UK: BBC News HD")
        at("player")
        val item = Playback.current!!
        assertTrue(item.isLive)
        assertEquals(repo.liveUrl(101), item.url)
    }

    @Test fun searchNoneAndAFailedChannelListIsFetchedAgain() {
        ServerCalls.failOnce("liveStreams", "null")
        host("search")
        type("zzqx")
        until { seen(RuntimeEnvironment.getApplication().getString(R.string.search_none)) }
        // The channel list failed with the first query: the next one fetches it again.
        type("bbc")
        until { seen("UK: BBC News HD") }
    }
}
