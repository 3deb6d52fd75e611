package live.xproject.xplay.data.remote

import android.net.Uri

/**
 * Tells dx items from the panel's. dx categories and episode ids carry a prefix no panel uses;
 * dx movie and series ids start above any panel's ids.
 */
object DxIds {
    private const val PREFIX = "dx"
    private const val ID_BASE = 2_000_000_000

    fun isDxCategory(categoryId: String?): Boolean = categoryId?.startsWith(PREFIX) == true

    fun isDxId(id: Int): Boolean = id >= ID_BASE

    fun isDxEpisode(episodeId: String): Boolean = episodeId.startsWith(PREFIX)

    /** Play URL on [base] for a movie [id] or an episode [ep], for this user and device. */
    fun playUrl(base: String, key: String, user: String, device: String, id: Int?, ep: String?): String =
        "$base/play.php?k=${Uri.encode(key)}&u=${Uri.encode(user)}&d=${Uri.encode(device)}" +
            (id?.let { "&id=$it" } ?: "") + (ep?.let { "&ep=${Uri.encode(it)}" } ?: "")
}
