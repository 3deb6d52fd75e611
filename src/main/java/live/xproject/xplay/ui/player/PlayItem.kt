package live.xproject.xplay.ui.player

/**
 * Descripción de un recurso a reproducir. [contentType] indica el tipo de contenido
 * (`null` por defecto).
 */
data class PlayItem(
    val title: String,
    val url: String,
    /** true: live TV (stream en vivo, canales). false: VOD. */
    val isLive: Boolean,
    val subtitle: String? = null,
    val streamId: Int = 0,
    val logo: String? = null,
    val hasArchive: Boolean = false,
    val contentType: String? = null,
    val contentId: Int = 0,
    val poster: String? = null,
    /** Extensión del stream VOD (mp4, mkv…). */
    val ext: String? = null,
    /** Episodio a reproducir (solo series). */
    val episodeId: String? = null,
    /** Retomar donde se dejó (ms). 0 = desde el principio. */
    val startPositionMs: Long = 0L,
    /** Reproducir desde una descarga local. */
    val offline: Boolean = false,
    /** categoría del contenido (canal o película). */
    val categoryId: String? = null,
)
