/*
 * Runs the VPN route alone in a NavHost. A WireGuard config typed into the text field is saved
 * under wg_config. After the consent activity returns RESULT_OK, VpnManager's state goes UP, and
 * Disconnect takes it back DOWN. A config that fails to parse is saved but leaves the state DOWN.
 * ShadowVpnService sets what VpnService.prepare returns: an intent while consent is outstanding,
 * null once it is given.
 */
package live.xproject.xplay.ui.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.wireguard.android.backend.Tunnel
import live.xproject.xplay.VpnDestination
import live.xproject.xplay.core.VpnManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The VPN route on the stand-in WireGuard backend, the system's VPN consent played by ShadowVpnService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class VpnTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The stored text is compared with this string exactly, so any change to its layout changes
     * what the preferences must hold.
     */
    private val config = """
        [Interface]
        PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
        Address = 10.200.0.2/32

        [Peer]
        PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
        AllowedIPs = 0.0.0.0/0
        Endpoint = vpn.example:51820
    """.trimIndent()

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aConfigIsSavedConnectedAfterConsentAndDisconnectedAndABrokenOneRefused() {
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        rule.setContent { val nav = rememberNavController(); NavHost(nav, "vpn") { composable("vpn") { VpnDestination(it, nav) } } }
        val field = rule.onNode(hasSetTextAction())
        // These are the preferences the screen writes; wg_config holds the text from the last
        // Connect.
        val prefs = rule.activity.getSharedPreferences("xplay_prefs", Context.MODE_PRIVATE)

        field.performTextInput(config)
        rule.onNodeWithText("Connect").performClick()
        // The system asks the user first; once allowed, prepare answers null.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        assertEquals(Tunnel.State.DOWN, VpnManager.state.value)
        // This is cleared before the result arrives, so a later prepare call sees consent as
        // already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(rule.activity).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, null)
        waitFor("Connected")
        assertEquals(config, prefs.getString("wg_config", null))
        assertEquals(Tunnel.State.UP, VpnManager.state.value)

        rule.onNodeWithText("Disconnect").performClick()
        waitFor("Not connected")
        assertEquals(Tunnel.State.DOWN, VpnManager.state.value)

        // A config that doesn't parse is saved as typed but never reaches the backend.
        field.performTextClearance()
        field.performTextInput("[Interface]\nPrivateKey = not-a-key\n")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(5_000) { prefs.getString("wg_config", "")!!.contains("not-a-key") }
        // Nothing signals that the tunnel stayed down, so a fixed pause and an idle wait are used
        // in place of an event before the state is read.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertEquals(Tunnel.State.DOWN, VpnManager.state.value)
        rule.onNodeWithText("Not connected").assertExists()
    }
}
