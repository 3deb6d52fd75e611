package live.xproject.xplay.data.repository

import kotlinx.coroutines.sync.withLock

private suspend fun XtreamRepository.swapSession(
    user: String, pass: String, was: String, hit: XtreamRepository.Hit,
): Boolean {
    swapLock.withLock {
        // Someone else may have already swapped — re-verify we're still on the same portal.
        if (username != user || password != pass || !same(portal, was)) return false
        // Only the first swap records home, so later swaps keep the original portal.
        if (home.isBlank()) home = was
        moved = moved + was
        portal = hit.url
        api = hit.api
        // The same account can sit behind a different portal with a different timezone.
        if (hit.timezone.isNotBlank()) serverTimezone = hit.timezone
        // Persisted after every field is updated, so the saved session matches memory.
        session.save(portal, user, pass, serverTimezone, home)
        return true
    }
}
