/*
 * Checks MyListScreen through CatalogRouteTest's host and helpers. One test saves a watch position
 * and three favourites of different types in lib. It then checks that each item and the recordings
 * and downloads links open the right destination, going back after each one. The other test, with
 * nothing saved, expects the empty message.
 */
package live.xproject.xplay.ui.mylist

import kotlinx.coroutines.runBlocking
import live.xproject.xplay.R
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.vod.CatalogRouteTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A screen tall enough for every section of the list at once. */
@Config(qualifiers = "w1280dp-h1200dp")
class MyListTest : CatalogRouteTest() {
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    /**
     * The five callbacks, in order: play, open a movie's detail, open a series' detail, then the
     * recordings route and the downloads route.
     */
    private fun myList() = host { nav, play ->
        MyListScreen(play, { nav.navigate(Routes.vodDetail(it)) }, { nav.navigate(Routes.seriesDetail(it)) },
            { nav.navigate("recordings") }, { nav.navigate("downloads") })
    }

    @Test fun continueWatchingAndFavouritesEachOpenTheirItem() {
        runBlocking {
            // The saved position is 60 000 ms of a 6 840 000 ms movie, so the item must resume at
            // 60 000 rather than at zero.
            lib.saveProgress(ContinueItem("vod", 1001, "The Long Road", ext = "mp4", positionMs = 60_000, durationMs = 6_840_000))
            lib.toggleFavorite(FavItem("live", 101, "UK: BBC News HD"))
            lib.toggleFavorite(FavItem("vod", 1002, "Night Harbour", ext = "mp4"))
            lib.toggleFavorite(FavItem("series", 2001, "Harbour Lights"))
        }
        myList()
        // Waits for all four section headers before any click, so no later click runs against a
        // half-loaded list.
        until { listOf(R.string.cat_continue, R.string.mylist_favorites_live, R.string.mylist_favorites_vod, R.string.mylist_favorites_series).all { seen(str(it)) } }
        click("The Long Road")
        at("player")
        // URL and start position are compared as one list, so a failure shows both.
        assertEquals(listOf(repo.vodUrl(1001, "mp4"), 60_000L), Playback.current!!.let { listOf(it.url, it.startPositionMs) })
        back()
        click("UK: BBC News HD")
        at("player")
        assertEquals(repo.liveUrl(101), Playback.current!!.url)
        back()
        click("Night Harbour")
        until { seen("A harbour pilot finds a ship") }
        back()
        click("Harbour Lights")
        until { seen("Life and trouble in a small fishing port.") }
        back()
        click(str(R.string.recordings_title))
        at("recordings")
        back()
        click(str(R.string.downloads_title))
        at("downloads")
    }

    /**
     * Only the screen is composed here, with no items saved first.
     */
    @Test fun mylistEmpty() {
        myList()
        until { seen(str(R.string.mylist_empty)) }
    }
}
