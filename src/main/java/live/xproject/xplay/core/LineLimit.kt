package live.xproject.xplay.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks whether the account's concurrent connection limit is already reached. */
object LineLimit {
    /** Returns (active, max) when the limit is hit, else null. */
    suspend fun check(): Pair<Int, Int>? = withContext(Dispatchers.IO) {
        // A failed lookup means no block.
        val info = runCatching { ServiceLocator.xtream.accountInfo() }.getOrNull() ?: return@withContext null
        // Missing or non-numeric counts become 0. If max is 0, no limit is reported, so this never
        // blocks.
        val active = (info.activeCons?.trim()?.toIntOrNull() ?: 0)
        val max = (info.maxConnections?.trim()?.toIntOrNull() ?: 0)
        if (max > 0 && active >= max) active to max else null
    }
}
