/*
 * Packs a channel's context-menu inputs into a callable object; invoking it passes all ten
 * captured values, in declaration order, to channelContextAction.
 */
package live.xproject.xplay.ui.live

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.LiveStream

class ChannelContextAction(
	val stream: LiveStream,
	val isActive: Boolean,
	val onClick: () -> Unit,
	val context: Context,
	val state: MutableState<Boolean?>,
	val lockOwner: Any?,
	val isLocked: Boolean,
	val selectedIds: Set<Int>,
	val lockedIds: Set<String>,
	val channelState: State<LiveStream?>
) : Function0<Unit?> {
	/**
	 * The result of channelContextAction is returned as is, so a null from it comes back as null.
	 */
	override fun invoke(): Unit? = channelContextAction(
		stream, isActive, onClick, context, state, lockOwner, isLocked, selectedIds, lockedIds, channelState
	)
}
