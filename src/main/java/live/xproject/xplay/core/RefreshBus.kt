package live.xproject.xplay.core

import kotlinx.coroutines.flow.MutableStateFlow

// Screens watch tick and reload when it changes.
// silent = reload without blocking the current screen.
object RefreshBus {
    data class Tick(val n: Int = 0, val silent: Boolean = false)
    val tick = MutableStateFlow(Tick())
    fun bump(silent: Boolean = false) {
        /**
         * Incrementing n makes every bump distinct, since StateFlow drops a repeat of an equal
         * Tick.
         */
        tick.value = Tick(tick.value.n + 1, silent)
    }

    // The last token a refresh was asked for; one token asks once.
    private var requestedBy: Any? = null

    /** A silent refresh on behalf of [token], such as a screen that changed what the lists show. */
    fun requestRefresh(token: Any) {
        if (token === requestedBy) return
        requestedBy = token
        bump(silent = true)
    }
}
