/*
 * A predicate that returns true only for Media3 HTTP invalid-response-code exceptions, and false
 * for null.
 */
package live.xproject.xplay.ui.player

import androidx.media3.datasource.HttpDataSource

/**
 * 只保留 HTTP 响应码异常。
 */
object HttpErrorFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean =
        value is HttpDataSource.InvalidResponseCodeException
}
