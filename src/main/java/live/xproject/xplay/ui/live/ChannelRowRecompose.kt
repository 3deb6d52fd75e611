/*
 * Keeps a channel row's arguments together with stored change masks, so the row can be run again
 * with the same inputs. Each call brings a composer and fresh flags, and these are forwarded with
 * every captured value to channelRowRecompose.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.Composer
import live.xproject.xplay.data.model.LiveStream

/** Re-runs a channel row with its captured arguments and change flags when it recomposes. */
class ChannelRowRecompose(
	val stream: LiveStream,
	val selected: Boolean,
	val focused: Boolean,
	val nowOn: NowOn?,
	val nowMillis: Long,
	val onClick: () -> Unit,
	val onLongClick: () -> Unit,
	val onCatchup: () -> Unit,
	val hasCatchup: Boolean,
	val onToggleFavorite: () -> Unit,
	val onFocused: () -> Unit,
	val previewActive: Boolean,
	val onTv: Boolean,
	val onMenu: (Boolean) -> Unit,
	val onRequestEpg: () -> Unit,
	val changed: Int,
	val changed1: Int,
	val default: Int
) : Function2<Composer?, Int, Unit?> {
	/**
	 * changed, changed1 and default travel as stored fields, while composer and changedFlags come
	 * from the caller on each run, so both sets reach channelRowRecompose.
	 */
	override fun invoke(composer: Composer?, changedFlags: Int): Unit? = channelRowRecompose(
		stream, selected, focused, nowOn, nowMillis, onClick, onLongClick, onCatchup, hasCatchup, onToggleFavorite, onFocused, previewActive, onTv, onMenu, onRequestEpg, changed, changed1, default, composer, changedFlags
	)
}
