package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream

/**
 * The guide's state; [epg] holds the programmes of each channel fetched so far, by stream id.
 */
data class GuideState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val channels: List<LiveStream> = emptyList(),
    val epg: Map<Int, List<EpgProg>> = emptyMap(),
    val loading: Boolean = true,
    val error: String? = null,
)
