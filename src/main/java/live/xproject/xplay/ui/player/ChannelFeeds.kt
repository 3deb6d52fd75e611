package live.xproject.xplay.ui.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Groups live channels that are much the same channel in several flavours (FHD / HEVC /
 * raw / alt links), so a sibling feed can be offered for any one of them.
 *
 * Matching is by **family** (a normalised name), kept to a **bounded** size so a
 * generic token ("news", a country code) can't balloon one channel into hundreds.
 * Only live streams are indexed, and the index is kept in memory only.
 */
object ChannelFeeds {

    /** streamId → usable siblings (the channel itself excluded). */
    @Volatile private var byStream: Map<Int, List<ZapChannel>> = emptyMap()
    @Volatile private var owner = ""
    private val lock = Mutex()

    /** A family bigger than this is too generic to be one channel — skipped entirely. */
    private const val MAX_IN_FAMILY = 8

    /** How long a built index stays fresh. */
    private const val TTL_MS = 30L * 60_000

    @Volatile private var builtAt = 0L

    fun feeds(repo: XtreamRepository, streamId: Int): List<ZapChannel> {
        // An index built for another portal or user is never served; it is dropped here.
        if (owner != key(repo)) { if (byStream.isNotEmpty()) clear(); return emptyList() }
        return byStream[streamId].orEmpty()
    }

    fun clear() { byStream = emptyMap(); builtAt = 0L; owner = "" }

    private fun key(repo: XtreamRepository) = "${repo.homePortalUrl}|${repo.currentUsername}"

    /**
     * Build the family index. Does nothing while the index is fresh; rebuilt once it is
     * older than [TTL_MS] or when the portal/profile changes.
     */
    suspend fun warm(repo: XtreamRepository) {
        val k = key(repo)
        if (fresh(k)) return
        if (owner != k && byStream.isNotEmpty()) clear()
        lock.withLock {
            // Checked again under the lock so callers that waited here don't rebuild an index
            // another call just built.
            if (fresh(k)) return
            val built = withContext(Dispatchers.IO) {
                // On a failed fetch nothing is stored and builtAt stays as it was, so the next
                // call tries again.
                val all = runCatching { repo.liveStreams(null) }.getOrNull() ?: return@withContext null
                val fams = HashMap<String, MutableList<ZapChannel>>()
                for (s in all) {
                    if (s.streamId <= 0) continue
                    val f = keyOf(s.name, s.categoryId) ?: continue
                    val list = fams.getOrPut(f) { ArrayList(2) }
                    // A family stops growing at MAX_IN_FAMILY + 1 entries, so the size check below
                    // still sees it as oversized: 9 entries fail 2..8 and all are dropped.
                    if (list.size > MAX_IN_FAMILY) continue // already too generic — the family is dropped below
                    list += ZapChannel(
                        num = s.num,
                        name = s.name,
                        streamId = s.streamId,
                        logo = s.streamIcon,
                        hasArchive = s.tvArchive == 1,
                        categoryId = s.categoryId,
                    )
                }
                val out = HashMap<Int, List<ZapChannel>>()
                for (list in fams.values) {
                    // A lone channel has no sibling, so one-member families are skipped too.
                    if (list.size !in 2..MAX_IN_FAMILY) continue
                    // Each member maps to the others, not itself: family A, B, C gives A → [B, C].
                    for (ch in list) out[ch.streamId] = list.filter { it.streamId != ch.streamId }
                }
                out
            } ?: return@withLock
            byStream = built
            owner = k
            builtAt = System.currentTimeMillis()
        }
    }

    /**
     * An empty index never counts as fresh, so a catalogue with no families is rebuilt on every
     * warm call.
     */
    private fun fresh(k: String) =
        owner == k && byStream.isNotEmpty() && System.currentTimeMillis() - builtAt < TTL_MS

    /**
     * The family a channel belongs to: a **region/language prefix** (or, without one,
     * the category) + its **meaningful words**, quality tags dropped. So
     * "FR: BT Sport 1 HEVC" and "FR | BT Sport 1 FHD" → "fr|bt sport 1", while
     * "BBC One" ≠ "BBC Two".
     *
     * Keeping the regional prefix inside the key keeps two regions of the same channel
     * in separate families; the category only fills in when there's no prefix.
     */
    internal fun keyOf(name: String, categoryId: String?): String? {
        val lower = name.lowercase().trim()
        if (lower.isEmpty()) return null
        val region = PREFIX.find(lower)?.groupValues?.get(1).orEmpty()
        // Drops the tag and one character after it; leftover separators are split away below, so
        // "fr: bt sport 1" leaves " bt sport 1".
        val rest = if (region.isNotEmpty()) lower.substring(region.length + 1) else lower
        // Without this a trailing "+" would be split away, putting "X+" in the same family as "X".
        val tokens = rest.replace("+", " plus ")
            .split(NON_WORD)
            .filter { it.isNotBlank() && it !in NOISE }
        if (tokens.isEmpty()) return null
        val words = tokens.joinToString(" ")
        if (words.length < 3) return null
        return "${region.ifEmpty { categoryId.orEmpty() }}|$words"
    }

    /** A leading 2–3 letter tag followed by a separator — "FR:", "UK |", "ENG -". */
    private val PREFIX = Regex("^\\s*([\\p{L}]{2,3})\\s*[:|\\-]\\s*")


    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    /** Quality / feed-flavour tags that don't name the channel itself. */
    private val NOISE = setOf(
        "fhd", "uhd", "hd", "sd", "4k", "8k", "hevc", "h265", "h264", "raw",
        "backup", "bckp", "vip", "alt", "hq", "lq", "50fps", "60fps", "1080p",
        "720p", "1080", "720", "multi", "opt", "option", "source", "src", "mirror",
        "bk",
    )
}
