package live.xproject.xplay.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ParentalLock {

    var unlocked by mutableStateOf(false)
        private set
    // Stamp the unlock is valid for. A stamp from another profile/server
    // reads as locked, so switching never inherits an unlocked state.
    private var unlockedFor = ""

    /**
     * 4 h = 14,400,000 ms.
     */
    private const val SESSION_MS = 4 * 60 * 60 * 1000L
    private var unlockedAt = 0L

    private val timer by lazy { Handler(Looper.getMainLooper()) }
    private val expiry = Runnable { expireIfDue() }

    private fun expireIfDue() {
        if (!unlocked) return
        // Measured on elapsedRealtime, so wall-clock changes neither shorten nor extend a session.
        // Example: 3 h after grant, remaining is 3,600,000 ms and the timer is re-armed for that
        // hour.
        val remaining = SESSION_MS - (SystemClock.elapsedRealtime() - unlockedAt)
        if (remaining <= 0) relock() else {
            timer.removeCallbacks(expiry)
            timer.postDelayed(expiry, remaining)
        }
    }

    private fun who(): String = "${ServiceLocator.xtream.homePortalUrl}|${ServiceLocator.xtream.currentUsername}"

    fun isUnlocked(): Boolean =
        unlocked && unlockedFor == who() && SystemClock.elapsedRealtime() - unlockedAt < SESSION_MS

    fun relock() {
        unlocked = false
        unlockedFor = ""
        unlockedAt = 0L
        timer.removeCallbacks(expiry)
    }

    // A PIN prompt in flight; grant() runs its callback once unlocked.
    class Request internal constructor(val owner: Any?, val onUnlocked: () -> Unit)
    var pending: Request? by mutableStateOf(null)
        private set

    fun ask(owner: Any? = null, onUnlocked: () -> Unit) {
        // Clears a session whose time ran out before the timer fired, so a stale unlock is dropped
        // and not just ignored.
        expireIfDue()
        if (isUnlocked()) onUnlocked() else pending = Request(owner, onUnlocked)
    }

    fun grant() {
        // Stamp and start time are set before the flag flips, so isUnlocked already matches when
        // unlocked turns true.
        unlockedFor = who()
        unlockedAt = SystemClock.elapsedRealtime()
        unlocked = true
        timer.removeCallbacks(expiry)
        timer.postDelayed(expiry, SESSION_MS)
        // Pending is cleared before the callback runs, so a callback that calls ask() again keeps
        // its new request.
        val cb = pending
        pending = null
        cb?.onUnlocked?.invoke()
    }

    fun cancel() { pending = null }

    /**
     * Identity match: only this owner's own prompt is dropped, never one raised later by someone
     * else.
     */
    fun cancelFor(owner: Any) { if (pending?.owner === owner) pending = null }

    // Locking state, closed while locked and open after PIN. Pure lookups
    // over the given lock sets.

    // True while a lock applies to the row and the session is locked.
    fun isLocked(
        streamId: Int, categoryId: String?, cats: Set<String>, chans: Set<Int>
    ): Boolean {
        // With no locks configured nothing is locked, whatever the session state.
        if (cats.isEmpty() && chans.isEmpty()) return false
        return isUnlocked() == false && hasLock(streamId, categoryId, cats, chans)
    }

    // Like isLocked, but a row whose category can't be resolved yet counts
    // as locked until the index is ready — an unresolvable lock must never
    // fall open.
    fun isLockedOrUnknown(
        streamId: Int, categoryId: String?, cats: Set<String>, chans: Set<Int>
    ): Boolean {
        if (isLocked(streamId, categoryId, cats, chans)) return true
        if (cats.isEmpty() || isUnlocked()) return false
        if (categoryId != null && categoryId.isNotBlank()) return false
        // Once the index is ready for this profile, a stream it doesn't map counts as unlocked.
        return cachedCategoryOf(streamId) == null && !indexReady()
    }

    fun isCategoryLocked(id: String?, cats: Set<String>): Boolean =
        id != null && cats.contains(id) && isUnlocked() == false

    fun isLockOpen(
        streamId: Int, categoryId: String?, cats: Set<String>, chans: Set<Int>
    ): Boolean {
        if (cats.isEmpty() && chans.isEmpty()) return false
        return isUnlocked() && hasLock(streamId, categoryId, cats, chans)
    }

    fun isCategoryLockOpen(id: String?, cats: Set<String>): Boolean =
        id != null && cats.contains(id) && isUnlocked()

    private fun hasLock(
        streamId: Int, categoryId: String?, cats: Set<String>, chans: Set<Int>
    ): Boolean {
        if (chans.contains(streamId)) return true
        if (cats.isEmpty()) return false
        if (!categoryId.isNullOrBlank()) return cats.contains(categoryId)

        // An unresolved category counts as unlocked here; isLockedOrUnknown and needsPin make that
        // case fail closed.
        return cats.contains(cachedCategoryOf(streamId) ?: return false)
    }

    // Shared stream→category map for the current profile, rebuilt at most
    // once per INDEX_TTL_MS. Rebuilds are serialized, so racing callers
    // never stack reloads. Owner-tagged: an account switch can never read
    // the previous portal's mapping.
    private var catByStream by mutableStateOf(emptyMap<Int, String>())
    private var indexOwner = ""
    private var indexAt = 0L
    private val indexLock = Mutex()
    /**
     * 30 min = 1,800,000 ms.
     */
    private const val INDEX_TTL_MS = 30 * 60 * 1000L

    fun cachedCategoryOf(streamId: Int): String? =
        if (indexOwner == who()) catByStream[streamId] else null

    fun indexReady(): Boolean =
        (catByStream.isNotEmpty() || indexAt > 0) && indexOwner == who()

    /**
     * indexAt of zero means never built for anyone.
     */
    private fun fresh(me: String): Boolean =
        indexOwner == me && indexAt > 0 &&
            SystemClock.elapsedRealtime() - indexAt < INDEX_TTL_MS

    // Builds the shared mapping for the current profile. Success means
    // the mapping is usable for THIS profile — concurrent reloads wait
    // on the mutex and pick up a fresh result. Never wipes a still-valid
    // mapping for the same profile.
    suspend fun warm(): Boolean {
        val me = who()
        if (fresh(me)) return true
        return indexLock.withLock {
            // Re-checked under the mutex: a waiter reuses the rebuild the previous holder just
            // finished.
            if (fresh(me)) return true
            val repo = ServiceLocator.xtream
            val map = withContext(Dispatchers.IO) {
                runCatching { repo.liveStreams(null) }.getOrNull()
                    ?.let { list ->
                        HashMap<Int, String>(list.size * 2).apply {
                            for (stream in list) {
                                val cat = stream.categoryId
                                if (stream.streamId > 0 && !cat.isNullOrBlank()) put(stream.streamId, cat)
                            }
                        }
                    }
            }
            // A profile switch mid-flight invalidates the result.
            if (who() != me) return false
            if (map != null) {
                catByStream = map
                indexOwner = me
                indexAt = SystemClock.elapsedRealtime()
                true
            } else {
                // Failed rebuild: keep a valid same-profile mapping,
                // never reports success for a different profile.
                indexOwner == me && indexAt > 0
            }
        }
    }

    // Gate guard for entry points that cannot wait for category data.
    // True means a PIN must be shown before the stream opens. Fail closed:
    // an unresolvable category behind a locked portal still asks.
    suspend fun needsPin(streamId: Int, categoryId: String?): Boolean {
        if (isUnlocked()) return false
        val store = ServiceLocator.locks
        // Channel locks need no category data, so they are checked before any index work.
        if (streamId in store.lockedChannelsOnce()) return true
        val cats = store.lockedLiveCategoriesOnce()
        if (cats.isEmpty()) return false
        val id = categoryId?.takeIf { it.isNotBlank() } ?: run {
            // If the index cannot be built, the PIN is asked for.
            if (!warm()) return true
            return cachedCategoryOf(streamId)?.let { it in cats } == true
        }
        return id in cats
    }
}
