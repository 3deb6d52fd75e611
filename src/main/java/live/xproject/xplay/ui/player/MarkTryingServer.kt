/*
 * Builds a coroutine block that sets askingFor to the failed item only if switchingFor still holds
 * that same instance, compared by identity.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun markTryingServer(
    failed: PlayItem,
    switchingFor: MutableState<PlayItem?>,
    askingFor: MutableState<PlayItem?>
): suspend CoroutineScope.() -> Unit = {
    // 仍在切往失败的这一条时才询问用户
    if (switchingFor.value === failed) {
        askingFor.value = failed
    }
}
