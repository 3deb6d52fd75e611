package live.xproject.xplay.data.repository

import android.os.SystemClock

import kotlinx.coroutines.sync.withLock

private suspend fun XtreamRepository.failoverAttempt(
    from: String,
    refused: Boolean,
    onAsking: () -> Unit,
): Boolean = failoverLock.withLock {
    // The portal already moved away from the one that failed.
    if (!portal.isBlank() && !from.isBlank() && !same(portal, from)) return@withLock true
    val now = SystemClock.elapsedRealtime()
    // At most one failover that asked the user per minute.
    if (failoverAt != 0L && now - failoverAt < 60000L) return@withLock false
    val plan = plan() ?: return@withLock false
    var asked = false
    tryOthers(plan, refused) { asked = true; onAsking() }.also {
        // The one-minute cooldown starts only if the user was asked, and is timed from when
        // tryOthers returns. Silent failovers leave it untouched.
        if (asked) failoverAt = SystemClock.elapsedRealtime()
    }
}
