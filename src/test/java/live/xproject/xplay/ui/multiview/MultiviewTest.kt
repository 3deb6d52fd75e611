/*
 * Runs the multiview route in a NavHost where "player" is a plain Text, so the test can see when
 * the route navigates away. After a demo login it adds two channels through the picker dialog and
 * checks their stream ids in MultiviewState.tiles. It then taps a tile and checks that the player
 * opens on that channel, with Playback.channels holding every tile in the order it was added. The
 * class runs on a 1280 by 720 dp screen.
 */
package live.xproject.xplay.ui.multiview

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.MultiviewRouteContent
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.stubs.StandIns
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The multiview route behind the licence check, logged in to the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MultiviewTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun twoChannelsInTilesAndOneOpenedFullscreen() {
        StandIns.start()
        // getOrThrow fails the test at the login itself instead of later, when a channel list
        // never loads.
        runBlocking { ServiceLocator.xtream.login(StandIns.PANEL, "demo", "demo123").getOrThrow() }
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "multiview") {
                composable("multiview") { MultiviewRouteContent(this, it, nav) { nav.navigate("player") } }
                composable("player") { Text("player") }
            }
        }
        // Nothing here clears MultiviewState.tiles. This check, and the later list of exactly two
        // ids, rely on the test starting with no tiles.
        rule.onNodeWithText("Add channels to watch several at once").assertExists()
        for (name in listOf("World News 24", "Comedy Central")) {
            rule.onNodeWithText("Add channel").performClick()
            // Limited to nodes inside the dialog, so a tile already showing the same name behind
            // the picker can't match.
            val row = hasText(name) and hasAnyAncestor(isDialog())
            // The picker's search narrows the list to the channel.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(name.substringBefore(' '))
            // The search gets the name's first word, "World" or "Comedy", and the matching row can
            // take time to appear as the list loads from the panel.
            rule.waitUntil(30_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(row).performClick()
            // Waiting for the dialog to close makes sure the pick has landed before the next "Add
            // channel" tap opens a new picker.
            rule.waitUntil(5_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        }
        // Ids come in the order the channels were added: 102 for World News 24, then 302 for
        // Comedy Central.
        assertEquals(listOf(102, 302), MultiviewState.tiles.map { it.streamId })
        rule.onNodeWithText("World News 24").assertExists()

        rule.onNodeWithText("Comedy Central").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("player")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(302, Playback.current!!.streamId)
        assertEquals(ServiceLocator.xtream.liveUrl(302), Playback.current!!.url)
        // The player gets the tiles as its channel list, in tile order.
        assertEquals(listOf(102, 302), Playback.channels.map { it.streamId })
    }
}
