package live.xproject.xplay.ui.player

import live.xproject.xplay.core.ServiceLocator

/**
 * Estado compartido entre las pantallas y el player.
 */
object Playback {
    /** true → el player reproducirá con VLC directamente. */
    @Volatile var forceVlc: Boolean = false

    /** El último error fue de red (conexión/timeout). */
    @Volatile var lastErrorWasNetwork: Boolean = false

    /** Lista de canales para saltar entre ellos. */
    @Volatile var channels: List<ZapChannel> = emptyList()

    /** Último canal visto. */
    @Volatile var lastChannel: ZapChannel? = null

    /** Episodios de la temporada abierta. */
    @Volatile var episodes: List<PlayItem> = emptyList()

    /** El item actual. */
    @Volatile var current: PlayItem? = null

    /** El item en vivo de un canal de la lista. */
    fun itemFor(ch: ZapChannel) = PlayItem(
        ch.name, ServiceLocator.xtream.liveUrl(ch.streamId), true,
        streamId = ch.streamId, logo = ch.logo, hasArchive = ch.hasArchive, categoryId = ch.categoryId,
    )
}
