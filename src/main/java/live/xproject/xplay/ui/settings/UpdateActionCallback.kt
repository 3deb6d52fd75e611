/*
 * Packages the arguments of one launchUpdateAction call into a zero-argument function object, so
 * code that expects a `() -> Any?` can start the update action later.
 */
package live.xproject.xplay.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The three state holders are star-projected, so this class neither reads nor writes them;
 * launchUpdateAction alone gives them meaning.
 */
class UpdateActionCallback(
    val scope: CoroutineScope,
    val available: Boolean,
    val downloadingStr: String,
    val context: Context,
    val checkingStr: String,
    val upToDateStr: String,
    val busy: MutableState<*>,
    val status: MutableState<*>,
    val info: MutableState<*>,
) : () -> Any? {

    /**
     * Each call forwards the captured values, unchanged and in declaration order, to
     * launchUpdateAction.
     */
    override fun invoke(): Any? = launchUpdateAction(
        scope,
        available,
        downloadingStr,
        context,
        checkingStr,
        upToDateStr,
        busy,
        status,
        info,
    )
}
