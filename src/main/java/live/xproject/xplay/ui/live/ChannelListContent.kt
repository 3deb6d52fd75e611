/*
 * Captures the channel list's data, flags, store, view model and screen state holders when it is
 * constructed, then builds the list each time a LazyListScope invokes it. The MutableState holders
 * are shared references, so writes made through them during a build are seen by every other holder
 * of the same state. Because all inputs are stored fields, the same instance can be run again
 * against a new scope.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.LibraryStore

/** Holds the captured screen state and builds the channel list inside a lazy list. */
class ChannelListContent(
	val items: List<LiveStream>,
	val isFirst: Boolean,
	val selectedIds: Set<Int>,
	val lockedIds: Set<String>,
	val categoryState: State<Category?>,
	val lockOwner: Any?,
	val content: (LiveStream, Boolean) -> Unit,
	val isLocked: Boolean,
	val isTv: Boolean,
	val model: LiveViewModel,
	val onClick: () -> Unit,
	val store: LibraryStore,
	val menuState: MutableState<LiveStream?>,
	val channelState: State<LiveStream?>,
	val previewState: MutableState<Int>,
	val leavingState: MutableState<Boolean>,
	val lockState: MutableState<LiveStream?>,
	val focusState: MutableState<Int>
) : Function1<LazyListScope, Unit?> {
	/**
	 * Every captured field goes to channelListContent in declaration order, with the scope
	 * appended last; its result is returned unchanged.
	 */
	override fun invoke(scope: LazyListScope): Unit? = channelListContent(
		items, isFirst, selectedIds, lockedIds, categoryState, lockOwner, content, isLocked, isTv, model, onClick, store, menuState, channelState, previewState, leavingState, lockState, focusState, scope
	)
}
