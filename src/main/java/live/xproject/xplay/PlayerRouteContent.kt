/*
 * Chooses what the player route shows from two preference flows read with
 * collectAsStateWithLifecycle. Each flow starts as null, and the route stays empty until both have
 * a value. A true external flag wins over the engine name, and Playback.forceVlc overrides any
 * engine other than "vlc".
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.PlayerScreen
import live.xproject.xplay.ui.player.VlcPlayerScreen

/**
 * Rota do player: redireciona ao player externo, ou abre o VLC ou o player interno
 * conforme as preferências.
 */
@Composable
fun PlayerRouteContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavHostController) {
    val context = LocalContext.current
    val playerEngine by ServiceLocator.appPrefs.playerEngine.collectAsStateWithLifecycle(initialValue = null)
    val external by ServiceLocator.appPrefs.externalPlayer.collectAsStateWithLifecycle(initialValue = null)
    val engine = playerEngine
    // Enquanto as preferências não carregam, nada é exibido.
    if (engine != null && external != null) {
        if (external == true) {
            // The Unit key makes the effect run once when this branch enters composition, so
            // recomposing does not launch the external player again.
            LaunchedEffect(Unit) { playWithExternalPlayer(nav, context) }
        } else if (engine == "vlc" || Playback.forceVlc) {
            VlcPlayerScreen(onBack = { nav.popBackStack() })
        } else {
            // The fallback sets forceVlc, pops this player entry and navigates to "player" again,
            // so the new entry takes the VLC branch above.
            PlayerScreen(onBack = { nav.popBackStack() }, onOpenVlc = {
                Playback.forceVlc = true
                nav.popBackStack()
                nav.navigate("player")
            })
        }
    }
}
