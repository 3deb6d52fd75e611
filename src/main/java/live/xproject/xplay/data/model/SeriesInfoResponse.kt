package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * get_series_info: the series' info and its episodes keyed by season number.
 */
@Serializable
data class SeriesInfoResponse(
    val info: SeriesInfo? = null,
    @Serializable(with = TolerantEpisodeMap::class) val episodes: Map<String, List<Episode>> = emptyMap(),
)
