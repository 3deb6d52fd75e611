/*
 * Checks VpnManager's tunnel lifecycle under Robolectric. A config that cannot be parsed makes
 * connect throw and leaves the state DOWN. Once VPN consent is granted, a full config brings the
 * state to UP, and disconnect returns it to DOWN.
 */
package live.xproject.xplay.core

import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VpnManagerTest {
    private val config = """
        [Interface]
        PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
        Address = 192.0.2.2/32

        [Peer]
        PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
        AllowedIPs = 0.0.0.0/0
        Endpoint = vpn.example:51820
    """.trimIndent()

    @Test fun aParsedConfigConnectsAndDisconnectsAndABrokenOneIsRefused() {
        VpnManager.init(RuntimeEnvironment.getApplication())
        // The refused config has an interface key but no Address and no Peer. runCatching turns
        // the throw into a failed Result, and the next assertion shows that the failure leaves the
        // tunnel DOWN.
        assertTrue(runCatching { VpnManager.connect("[Interface]\nPrivateKey = nope") }.isFailure)
        assertEquals(Tunnel.State.DOWN, VpnManager.state.value)
        // The user has given the system's VPN consent (VpnService.prepare answers null).
        ShadowVpnService.setPrepareResult(null)
        VpnManager.connect(config)
        assertEquals(Tunnel.State.UP, VpnManager.state.value)
        VpnManager.disconnect()
        assertEquals(Tunnel.State.DOWN, VpnManager.state.value)
    }
}
