/*
 * Runs the series tab and its detail route in CatalogRouteTest's host. The first test browses into
 * series 2001, switches seasons, marks an episode watched, saves progress and plays, then checks
 * the item and the episode queue in Playback. Its labels come from the repository's own
 * seriesInfo, so they follow the served data. The second test holds back the answer for an earlier
 * category choice until after a later choice, and checks that it does not replace the later one.
 */
package live.xproject.xplay.ui.series

import androidx.compose.ui.test.hasContentDescription
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.data.model.Episode
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.vod.CatalogRouteTest
import androidx.lifecycle.viewmodel.compose.viewModel
import live.xproject.xplay.stubs.ServerCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performClick
import org.junit.Test

class SeriesTest : CatalogRouteTest() {
    @Test fun browseOpenPickSeasonMarkWatchedAndPlayWithTheSeasonsQueued() {
        val eps = runBlocking { repo.seriesInfo(2001) }.episodes
        val (s1, s2) = eps.getValue("1") to eps.getValue("2")
        fun ep(e: Episode) = "E${e.episodeNum}. ${e.title}"
        host { nav, _ -> SeriesScreen({ nav.navigate(Routes.seriesDetail(it)) }) }
        click("Harbour Lights")
        until { seen(ep(s1[0])) && seen("Start - " + ep(s1[0])) }
        click("S2")
        until { seen(ep(s2[0])) && !seen(ep(s1[1])) }
        click("S1")
        // The first episode's check mark: marked watched, the play row moves on to the next one.
        until { seen(ep(s1[0])) }
        rule.onAllNodes(hasContentDescription("Mark as watched"))[0].performClick()
        // Watched entries are keyed seriesId:episodeId, the form that wipe in CatalogRouteTest
        // splits to undo them.
        until { runBlocking { lib.watched.first() } == setOf("2001:${s1[0].id}") }
        until { seen("Continue - " + ep(s1[1])) }
        // This saves a point 90 s into the second episode of season 1; opening that episode
        // resumes there, while the queued episodes still start at 0.
        runBlocking { lib.saveProgress(ContinueItem("series", 2001, "Harbour Lights", episodeId = s1[1].id, positionMs = 90_000, durationMs = 2_520_000)) }
        until { runBlocking { lib.continueWatching.first() }.isNotEmpty() }
        click(ep(s1[1]))
        at("player")
        val item = Playback.current!!
        assertEquals(repo.seriesUrl(s1[1].id, s1[1].containerExtension), item.url)
        assertEquals(listOf("series", 2001, s1[1].id, 90_000L), listOf(item.contentType, item.contentId, item.episodeId, item.startPositionMs))
        // Both seasons are queued, in order, each from its start.
        assertEquals((s1 + s2).map { it.id }, Playback.episodes.map { it.episodeId })
        assertEquals(setOf(0L), Playback.episodes.map { it.startPositionMs }.toSet())
    }

    @Test fun aLateCategoryAnswerLeavesTheLaterChoice() {
        lateinit var model: SeriesViewModel
        host { _, _ -> model = viewModel(); SeriesScreen({}, model) }
        until { seen("Harbour Lights") }
        val comedy = ServerCalls.hold("series", "21")
        rule.runOnIdle { model.selectCategory("21"); model.selectCategory("20") }
        until { !model.state.value.loading && seen("Harbour Lights") }
        // The Comedy answer comes last: Drama keeps its series.
        comedy.countDown()
        // until throws when its time runs out, so a failure here means The Workshop did not appear
        // within 3 s after the held answer was released.
        assertTrue(runCatching { until(3_000) { seen("The Workshop") } }.isFailure)
    }
}
