package live.xproject.xplay.ui.player

import androidx.annotation.StringRes
import androidx.media3.ui.AspectRatioFrameLayout
import live.xproject.xplay.R

/**
 * How the picture fills the screen. The keys are matched as strings by [of]
 * (`"16:9"`, not `"wide"`).
 *
 * Framing only.
 */
enum class PictureFormat(val key: String, @StringRes val labelRes: Int, val resizeMode: Int, val ratio: Float?) {
    /** No crop, bars if needed (native). */
    FIT("fit", R.string.picture_fit, AspectRatioFrameLayout.RESIZE_MODE_FIT, null),
    /** Fill the screen, center-cropped. */
    ZOOM("zoom", R.string.picture_zoom, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, null),
    /** Stretch the frame to the whole screen, ignoring ratio. */
    FILL("fill", R.string.picture_fill, AspectRatioFrameLayout.RESIZE_MODE_FILL, null),
    /** Force the displayed frame to 16:9. */
    WIDE("16:9", R.string.picture_16_9, AspectRatioFrameLayout.RESIZE_MODE_FILL, 16f / 9f),
    /** Force the displayed frame to 4:3. */
    STANDARD("4:3", R.string.picture_4_3, AspectRatioFrameLayout.RESIZE_MODE_FILL, 4f / 3f);

    /**
     * Cycles in declaration order and wraps from STANDARD back to FIT, so reordering the entries
     * changes the cycle.
     */
    fun next(): PictureFormat = entries[(ordinal + 1) % entries.size]

    /**
     * Matching in of is exact and case-sensitive, so "WIDE" or "wide" give FIT, as does a null
     * key.
     */
    companion object {
        /** Unknown keys fall back to native. */
        fun of(key: String?): PictureFormat = entries.firstOrNull { it.key == key } ?: FIT

        /** VOD and series items count as films. */
        fun isFilm(item: PlayItem) = item.contentType == "vod" || item.contentType == "series"
    }
}
