package live.xproject.xplay.core

import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.xproject.xplay.R
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Lightweight, CACHED check of the account's usability (expiry / disabled /
 * ban) for warnings outside the login screen. The result is cached for 30 s
 * per user and only one `accountInfo()` call runs at a time.
 */
object AccountState {
    private const val FRESH_MS = 30_000L

    @Volatile private var lastIssue: AccountIssue? = null
    @Volatile private var checkedAt = 0L
    @Volatile private var forUser = ""

    /** Pure decision from an already-fetched UserInfo (or null). */
    fun of(info: UserInfo?, nowSec: Long = System.currentTimeMillis() / 1000): AccountIssue? {
        // A null UserInfo, including one from a failed fetch, counts as an unreachable server.
        info ?: return AccountIssue.UNREACHABLE
        val expTs = info.expDate?.trim()?.toLongOrNull()
        // A Unix-seconds expiry is compared with nowSec; a blank or non-numeric expDate gives null
        // and skips every date check.
        val expiredByDate = expTs != null && expTs > nowSec
        when (info.status?.trim()?.lowercase()) {
            "banned" -> return AccountIssue.BANNED
            "disabled" -> return AccountIssue.DISABLED
            "expired" -> if (!expiredByDate) return AccountIssue.EXPIRED
        }
        // Only a positive date counts, so 0 never expires; e.g. expTs=500, nowSec=1000 gives
        // EXPIRED.
        if (expTs != null && expTs > 0L && expTs < nowSec) return AccountIssue.EXPIRED
        return null
    }

    /**
     * Conservative "refuse this account OUTSIDE the login screen" decision:
     * a BANNED or DISABLED account is refused, an EXPIRED one only when the
     * hard expiry date confirms it. No issue or an unreachable server never
     * refuses.
     */
    fun refusal(info: UserInfo?, nowSec: Long = System.currentTimeMillis() / 1000): AccountIssue? = when (of(info, nowSec)) {
        null, AccountIssue.UNREACHABLE -> null
        AccountIssue.EXPIRED, AccountIssue.BANNED, AccountIssue.DISABLED -> {
            // BANNED and DISABLED are refused regardless of expDate; EXPIRED
            // only when the hard date is in the past.
            if (of(info, nowSec) != AccountIssue.EXPIRED) {
                of(info, nowSec)
            } else {
                // A status-only EXPIRED with no past positive expDate is not refused.
                val exp = info?.expDate?.trim()?.toLongOrNull()
                if (exp != null && exp > 0L && exp < nowSec) AccountIssue.EXPIRED else null
            }
        }
    }

    /** Cached (≤30 s) issue for the currently-logged account, or null. */
    suspend fun issue(repo: XtreamRepository): AccountIssue? = mutex.withLock {
        val u = repo.currentUsername
        val now = System.currentTimeMillis()
        // A cached result is reused only for the same user within 30 s; changing user always
        // refetches.
        if (u == forUser && now - checkedAt < FRESH_MS) return lastIssue
        // A failed request counts as an unreachable server.
        val info = try {
            repo.accountInfo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Failures are cached too, so UNREACHABLE sticks for up to 30 s.
        lastIssue = of(info)
        checkedAt = now
        forUser = u
        lastIssue
    }

    /**
     * The user-facing message resource for the current account issue,
     * else [fallback] (the generic error).
     */
    suspend fun messageFor(repo: XtreamRepository, fallback: Int): Int = when (issue(repo)) {
        null -> fallback
        AccountIssue.EXPIRED -> R.string.account_expired
        AccountIssue.DISABLED -> R.string.account_disabled
        AccountIssue.BANNED -> R.string.account_banned
        AccountIssue.UNREACHABLE -> R.string.error_server_down
    }

    /** Serializes the probe; callers that wait behind it reuse the cached result. */
    private val mutex = kotlinx.coroutines.sync.Mutex()
}
