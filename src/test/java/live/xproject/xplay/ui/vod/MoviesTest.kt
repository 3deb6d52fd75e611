/*
 * Runs the movies tab and the movie detail route in CatalogRouteTest's host. The first test
 * narrows VodViewModel's filtered list by category, sort chip and query, then opens a movie. The
 * second starts from saved progress and a details call set to fail once. It then retries, adds a
 * favourite, starts the trailer and plays from the resume point.
 */
package live.xproject.xplay.ui.vod

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.stubs.ServerCalls
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MoviesTest : CatalogRouteTest() {
    @Test fun browseSortFilterAndOpenAMovie() {
        lateinit var model: VodViewModel
        // The view model is kept so the test can read its filtered list and call onQuery directly.
        host { nav, play -> model = viewModel(); VodScreen({ nav.navigate(Routes.vodDetail(it)) }, play, model) }
        // The first category (Action) is open; another chip loads its movies.
        until { seen("Night Harbour") && seen("Iron Valley") }
        assertFalse(seen("Quiet Water"))
        click("Drama")
        until { seen("Quiet Water") && seen("The Long Road") }
        fun names() = model.state.value.filtered.map { it.name }
        assertEquals(listOf("The Long Road", "Quiet Water"), names())
        click("Top rated")
        // Top rated reverses the served order, so Quiet Water must carry the higher rating;
        // VodStateTest shows that the rating sort runs from high to low.
        until { names() == listOf("Quiet Water", "The Long Road") }
        // The query matches without regard to case, as the "MA" case in VodStateTest shows.
        rule.runOnIdle { model.onQuery("long") }
        until { !seen("Quiet Water") }
        assertEquals(listOf("The Long Road"), names())
        click("The Long Road")
        until { seen("Two brothers cross a continent") }
    }

    @Test fun detailPlaysFromTheResumePointFavouritesAndOpensTheTrailer() {
        runBlocking { lib.saveProgress(ContinueItem("vod", 1001, "The Long Road", ext = "mp4", positionMs = 60_000, durationMs = 6_840_000)) }
        ServerCalls.failOnce("vodInfo", "1001")
        host()
        rule.runOnIdle { nav.navigate(Routes.vodDetail(1001)) }
        // The details fail once: the error offers a retry, which loads them.
        click("Retry")
        until { seen("Two brothers cross a continent") && seen("Ana Reyes, Tom Hale") }
        // The heart is the second clickable, after the back arrow.
        rule.onAllNodes(hasClickAction())[1].performClick()
        until { runBlocking { lib.favorites.first() }.any { it.type == "vod" && it.id == 1001 && it.title == "The Long Road" } }
        rule.onNodeWithText("Trailer").performClick()
        // Robolectric records the activity that the trailer button started instead of launching
        // it; nextStartedActivity takes that record.
        val sent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://www.youtube.com/watch?v=Xp1aY2bZ3cQ", sent.dataString)
        rule.onNode(hasText("Play") and hasClickAction()).performClick()
        at("player")
        val item = Playback.current!!
        assertEquals(repo.vodUrl(1001, "mp4"), item.url)
        assertEquals(listOf("vod", 1001, 60_000L), listOf(item.contentType, item.contentId, item.startPositionMs))
    }
}
