/*
 * Bundles what is needed to play a channel from the list; invoking it hands the stream, view
 * model, state holders and other captured values to channelPlayAction in declaration order.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

class ChannelPlayAction(
	val stream: LiveStream,
	val model: LiveViewModel,
	val state: MutableState<Boolean?>,
	val onClick: () -> Unit,
	val lockOwner: Any?,
	val isActive: Boolean,
	val selectedIds: Set<Int>,
	val lockedIds: Set<String>,
	val channelState: State<LiveStream?>
) : Function0<Unit?> {
	override fun invoke(): Unit? = channelPlayAction(
		stream, model, state, onClick, lockOwner, isActive, selectedIds, lockedIds, channelState
	)
}
