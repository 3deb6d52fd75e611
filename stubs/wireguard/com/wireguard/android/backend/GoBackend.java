/*
 * Stand-in (tests only) for the WireGuard tunnel's GoBackend, which runs wireguard-go, a native
 * library, through the device's VpnService. No tunnel comes up: setState checks what the real
 * backend checks first (a config to bring a tunnel up, the user's VPN consent through
 * VpnService.prepare), then records the one running tunnel and tells the tunnels of their new
 * state; getState and getRunningTunnelNames answer from that record. The tunnel package's Config
 * parsing stays the real one. It replaces GoBackend on the test class path only (pom.xml,
 * add-stand-ins).
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import com.wireguard.config.Config;
import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Context context;
    private Tunnel current;

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return current == null ? Collections.emptySet() : Collections.singleton(current.getName());
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State was = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = was == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == was) return was;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            if (current != null) current.onStateChange(Tunnel.State.DOWN);
            current = tunnel;
        } else {
            current = null;
        }
        tunnel.onStateChange(state);
        return state;
    }
}
