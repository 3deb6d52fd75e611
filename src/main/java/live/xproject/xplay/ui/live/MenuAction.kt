/*
 * Opens or closes a channel's context menu by writing two shared state holders.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.model.LiveStream

internal class MenuAction(internal val ch: LiveStream, internal val menuByKey: MutableState<Boolean>, internal val menuFor: MutableState<LiveStream?>): (Boolean) -> Unit {
    /**
     * menuFor is set to ch even when isOn is false.
     */
    override fun invoke(isOn: Boolean) { menuByKey.value = isOn; menuFor.value = ch }
}
