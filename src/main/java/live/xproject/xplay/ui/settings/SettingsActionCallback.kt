package live.xproject.xplay.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the nine arguments so the click handler can be passed around as a plain function value.
 */
class SettingsActionCallback(
    val scope: CoroutineScope,
    val flag: Boolean,
    val primaryText: String,
    val context: Context,
    val secondaryText: String,
    val tertiaryText: String,
    val primaryState: MutableState<*>,
    val secondaryState: MutableState<*>,
    val tertiaryState: MutableState<*>,
) : () -> Any? {

    /**
     * Each call forwards the captured values, unchanged and in declaration order, to
     * onSettingsAction.
     */
    override fun invoke(): Any? = onSettingsAction(
        scope,
        flag,
        primaryText,
        context,
        secondaryText,
        tertiaryText,
        primaryState,
        secondaryState,
        tertiaryState,
    )
}
