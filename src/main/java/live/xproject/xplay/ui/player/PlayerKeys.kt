package live.xproject.xplay.ui.player

/**
 * Puente entre el player y el manejo de teclas: el player registra aquí sus acciones
 * rápidas. Se limpia al reclamarlo otro player o al liberarlo su dueño.
 */
object PlayerKeys {
    /** La pantalla del reproductor está compuesta ahora mismo. */
    @Volatile var watching: Boolean = false

    /** El contenido en reproducción es en directo. */
    @Volatile var isLive: Boolean = false

    @Volatile var onShowControls: (() -> Unit)? = null

    /** Ajuste de volumen. */
    @Volatile var onVolume: ((Int) -> Unit)? = null

    /** Seek en VOD. */
    @Volatile var onSeek: ((Int) -> Unit)? = null

    /** Abre la barra de canal. */
    @Volatile var onChannelBar: (() -> Unit)? = null

    /** Salta al último canal. */
    @Volatile var onLastChannel: (() -> Unit)? = null

    @Volatile var onDigit: ((Int) -> Unit)? = null

    /** Cambio de canal. */
    @Volatile var onChannel: ((Int) -> Unit)? = null

    /**
     * Compared by identity, so a release from an older player after a newer one claimed the bridge
     * leaves the newer player's callbacks in place.
     */
    @Volatile private var owner: Any? = null

    /** Reclama el puente para un player (el último compuesto). */
    fun claim(who: Any) { owner = who; clear() }

    /** Libera el puente si lo posee ese player (el next player aún no lo reclamó). */
    fun release(who: Any) { if (owner === who) { owner = null; clear() } }

    /** ¿Es [who] el dueño actual? */
    fun owns(who: Any) = owner === who

    /**
     * Drops every callback and resets watching, but leaves isLive as it was until the next player
     * sets it.
     */
    private fun clear() { onShowControls = null; onVolume = null; onSeek = null; onDigit = null; onChannel = null; onChannelBar = null; onLastChannel = null; watching = false }
}
