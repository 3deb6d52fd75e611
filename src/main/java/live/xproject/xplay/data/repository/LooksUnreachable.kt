package live.xproject.xplay.data.repository

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Whether this Throwable suggests the portal could not be reached.
 *
 * What counts: every network-level failure (`IOException`) and gateway errors (502/503/504).
 * What doesn't: cancellation and any other HTTP error.
 */
fun looksUnreachable(t: Throwable): Boolean = when (t) {
    is CancellationException -> false
    is IOException -> true
    is HttpException -> t.code() == 502 || t.code() == 503 || t.code() == 504
    else -> false
}
