package live.xproject.xplay.core

import live.xproject.xplay.data.model.LiveStream

/**
 * Maps a fixture (team names + broadcasters) onto the user's XtreamCodes channel list.
 * Pure — no Android deps. Matches by normalized channel name: any event channel carrying
 * BOTH teams, plus channels whose name contains a known broadcaster (e.g. "BT Sport 1",
 * "Sky Sports Main Event").
 */
object ChannelMatch {

    /**
     * Quality, format and filler tokens dropped from every name, so "Sky Sports HD" and "Sky
     * Sports FHD" tokenize the same.
     */
    private val NOISE = setOf(
        "fhd", "uhd", "hd", "sd", "4k", "8k", "hevc", "h265", "h264", "raw", "backup",
        "vip", "alt", "feed", "tv", "channel", "hq", "50fps", "60fps", "1080p", "720p",
    )
    // e.g. "UK: BT Sport 1" / "UK| Sky Sports Ball" / "UK - BT Sport 1" — a 2–3 letter
    // country/region tag followed by a colon, pipe or dash.
    private val COUNTRY_PREFIX = Regex("^\\s*[\\p{L}]{2,3}\\s*[:|\\-]\\s*")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Example: "UK: BT Sport 1 HD" becomes "uk: bt sport 1 hd", loses its prefix, splits, then
     * drops "hd", giving ["bt", "sport", "1"].
     */
    fun words(raw: String): List<String> =
        COUNTRY_PREFIX.replace(raw.lowercase(), "")
            .split(NON_WORD)
            .filter { it.isNotBlank() && it !in NOISE }

    private fun norm(raw: String): String = words(raw).joinToString(" ")

    /**
     * True if [channelName] is a match for [broadcaster]. A multi-word broadcaster needs a
     * full-phrase substring match (its words aren't adjacent in the channel name otherwise);
     * a single-word broadcaster (BBC, ITV, TSN, SKY …) must be a whole word of the channel
     * name — so "tsn"/"sky" never false-match "8 TSN" / "Hungary: Sky FM", and "bt" never matches "bbc".
     * Country/region prefixes and "tv" are stripped/ignored by the shared tokenizer.
     */
    private fun matchesBroadcaster(channelName: String, broadcaster: String): Boolean {
        val b = norm(broadcaster)
        // A broadcaster that normalizes to under 3 characters, or to nothing, matches no channel.
        if (b.length < 3) return false
        val c = norm(channelName)
        if (c.isEmpty()) return false
        // The phrase check runs on the joined words, so "sky sports" matches "sky sports main
        // event".
        return if (b.contains(' ')) c.contains(b) else words(channelName).contains(b)
    }

    /** Event-channel match: the name carries BOTH teams (a 4+-char word from each). */
    private fun isEventChannel(channelName: String, home: String, away: String): Boolean {
        val name = words(channelName)
        if (name.isEmpty()) return false
        // Words under 4 characters are dropped, so a team name with none left never yields an
        // event channel.
        val h = words(home).filter { it.length >= 4 }
        val a = words(away).filter { it.length >= 4 }
        return h.isNotEmpty() && a.isNotEmpty() &&
            h.any { it in name } && a.any { it in name }
    }

    /**
     * @return the channels in [all] that carry this fixture: event channels that carry both teams,
     * followed by channels whose name matches one of the [broadcasters], at most [limit] in total.
     */
    fun forFixture(
        all: List<LiveStream>,
        broadcasters: List<String>,
        home: String,
        away: String,
        limit: Int = 40,
    ): List<LiveStream> {
        if (all.isEmpty()) return emptyList()
        val events = all.filter { isEventChannel(it.name, home, away) }
        val byBcast = if (broadcasters.isEmpty()) emptyList()
        else all.filter { ch -> broadcasters.any { n -> matchesBroadcaster(ch.name, n) } }
        // De-dup is by streamId, so a channel matching both ways keeps its earlier event position.
        val seen = HashSet<Int>()
        val out = ArrayList<LiveStream>(limit)
        for (s in (events + byBcast)) {
            // A limit of 0 or less returns an empty list.
            if (out.size >= limit) break
            if (seen.add(s.streamId)) out.add(s)   // preserves order, de-dups
        }
        return out
    }
}
