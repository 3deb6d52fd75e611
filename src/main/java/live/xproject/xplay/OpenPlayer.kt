package live.xproject.xplay

import androidx.navigation.NavHostController

import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.ui.player.Playback

/** Abre o player; itens ao vivo pedem o PIN antes quando o bloqueio parental exige. */
suspend fun openPlayer(nav: NavHostController) {
    val item = Playback.current
    // Items that are not live, or whose stream id is zero or less, skip the PIN check.
    if (item == null || !item.isLive || item.streamId <= 0) { nav.navigate("player"); return }
    // Se a verificação falhar, o PIN é exigido por segurança.
    val needsPin = runCatching { ParentalLock.needsPin(item.streamId, item.categoryId) }.getOrDefault(true)
    // With a PIN required, navigation happens only inside the ask callback.
    if (needsPin) ParentalLock.ask { nav.navigate("player") } else nav.navigate("player")
}
