package live.xproject.xplay.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator

/** Time between two looks at the refresh clock while the app is in the foreground. */
private const val CHECK_MS = 10 * 60_000L

/**
 * Reloads the catalogue in the background (a silent RefreshBus tick) while the app is open:
 * once the refresh hours set in Settings have passed since the last refresh (0 = off), and each
 * time the app is opened again when "refresh on open" is set. Nothing is reloaded before a
 * catalogue has been loaded at all.
 */
@Composable
fun CatalogRefresher() {
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(owner) {
        val prefs = ServiceLocator.appPrefs
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            if (CatalogSync.lastSuccessAt > 0 && prefs.refreshOnOpenOnce()) {
                RefreshBus.bump(silent = true)
                markRefreshed(prefs)
            }
            while (true) {
                val hours = prefs.refreshHoursOnce()
                val at = prefs.refreshedAtOnce()
                if (CatalogSync.lastSuccessAt > 0 && hours > 0) {
                    // The first catalogue loaded starts the clock.
                    if (at == 0L) markRefreshed(prefs)
                    else if (System.currentTimeMillis() - at >= hours * 3_600_000L) {
                        RefreshBus.bump(silent = true)
                        markRefreshed(prefs)
                    }
                }
                delay(CHECK_MS)
            }
        }
    }
}
