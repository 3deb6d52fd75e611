/*
 * Caches parsed short-EPG programme lists per stream id under one portal-and-user key, guarded by
 * a single lock. fetch downloads and parses listings on the IO dispatcher and stores them; fresh
 * serves a cached list until it goes stale; nowNext picks the current and following programme from
 * a list. A changed portal or user empties the cache at the next lookup or store.
 */
package live.xproject.xplay.ui.player

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.live.decodeBase64

/** Caches short-EPG per channel, scoped to the current portal and user. */
object ZapEpg {
    class Entry(val at: Long, val progs: List<PlayerProgramme>)

    private const val MAX = 200
    const val RETRY_S = 5 * 60L // a cached guide with nothing upcoming is refetched after 5 min

    private val lock = Any()
    private var owner = ""
    /**
     * Access order: reads refresh an entry, and growing past 200 evicts the least recently used.
     */
    private val entries = object : LinkedHashMap<Int, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Entry>?) = size > MAX
    }

    private fun key(repo: XtreamRepository) = "${repo.homePortalUrl}|${repo.currentUsername}"

    fun entry(repo: XtreamRepository, streamId: Int): Entry? = synchronized(lock) {
        val ownerKey = key(repo)
        if (owner != ownerKey) {
            entries.clear()
            owner = ownerKey
            return@synchronized null
        }
        entries[streamId]
    }

    fun fresh(repo: XtreamRepository, streamId: Int): List<PlayerProgramme>? {
        val e = entry(repo, streamId) ?: return null
        val now = System.currentTimeMillis() / 1000
        // Kept if any programme ends after now or the entry is under five minutes old; an all-past
        // list fetched 400 s ago returns null.
        return if (e.progs.any { it.stop > now } || (now - e.at) < RETRY_S) e.progs else null
    }

    suspend fun fetch(repo: XtreamRepository, streamId: Int): List<PlayerProgramme> {
        val ownerKey = key(repo)
        val at = System.currentTimeMillis() / 1000
        val progs = try {
            withContext(Dispatchers.IO) {
                repo.shortEpg(streamId).mapNotNull { listing ->
                    val s = listing.startTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
                    val e = listing.stopTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
                    if (e <= s) null else PlayerProgramme(decodeBase64(listing.title), s, e)
                }.sortedBy { it.start }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failure caches an empty list, which fresh treats as stale after RETRY_S seconds.
            emptyList()
        }
        synchronized(lock) {
            // If the portal or user changed during the download, return the result without caching
            // it.
            if (key(repo) != ownerKey) return progs
            if (owner != ownerKey) {
                entries.clear()
                owner = ownerKey
            }
            entries[streamId] = Entry(at, progs)
        }
        return progs
    }

    /** (now, next) from a cached list, or nulls. */
    fun nowNext(progs: List<PlayerProgramme>, t: Long): Pair<PlayerProgramme?, PlayerProgramme?> {
        // Falls back to the first programme ending after t, such as one that starts after a gap.
        val now = progs.firstOrNull { it.start <= t && t < it.stop } ?: progs.firstOrNull { it.stop > t }
        val next = now?.let { c -> progs.firstOrNull { it.start >= c.stop } }
        return now to next
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            owner = ""
        }
    }
}
