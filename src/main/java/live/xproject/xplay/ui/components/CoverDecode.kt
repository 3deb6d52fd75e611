package live.xproject.xplay.ui.components

/** Kapak (poster) görselleri için çözme ayarları. */
object CoverDecode {
    /**
     * Width (px) of the cover row. A trimmed image requested at this width keeps its edges and is
     * only toned (see [TrimMargins]).
     */
    const val COVER_WIDTH = 288
}
