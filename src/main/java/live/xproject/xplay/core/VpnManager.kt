package live.xproject.xplay.core

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's one WireGuard tunnel. [connect] parses a wg-quick config and brings the tunnel up,
 * [disconnect] takes it down; [state] follows the backend. Both block, so call them off the main
 * thread.
 */
object VpnManager {
    private lateinit var app: Context
    // Built on first use, so start-up never loads the tunnel's native library.
    private val backend by lazy { GoBackend(app) }

    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state

    private val tunnel = object : Tunnel {
        override fun getName() = "xplay"
        override fun onStateChange(newState: Tunnel.State) { _state.value = newState }
    }

    fun init(app: Context) { this.app = app }

    /** Throws when [config] doesn't parse or the tunnel can't come up. */
    fun connect(config: String) {
        val parsed = Config.parse(config.byteInputStream())
        _state.value = backend.setState(tunnel, Tunnel.State.UP, parsed)
    }

    fun disconnect() {
        _state.value = backend.setState(tunnel, Tunnel.State.DOWN, null)
    }
}
