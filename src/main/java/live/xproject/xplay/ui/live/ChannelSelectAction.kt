/*
 * Holds a channel and a selection callback taking an Int and a Boolean; invoking it forwards
 * these, the string state, the lock owner and both sets to channelSelectAction.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

class ChannelSelectAction(
	val stream: LiveStream,
	val onSelect: (Int, Boolean) -> Unit,
	val state: MutableState<String?>,
	val lockOwner: Any?,
	val isActive: Boolean,
	val selectedIds: Set<Int>,
	val lockedIds: Set<String>,
	val channelState: State<LiveStream?>
) : Function0<Unit?> {
	override fun invoke(): Unit? = channelSelectAction(
		stream, onSelect, state, lockOwner, isActive, selectedIds, lockedIds, channelState
	)
}
