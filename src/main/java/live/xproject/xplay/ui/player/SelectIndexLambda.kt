package live.xproject.xplay.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

import live.xproject.xplay.data.repository.XtreamRepository

/**
 * One-argument form of the same capture. The list position arrives at call time, while the player,
 * the states and the retry bookkeeping are fixed when this object is built.
 */
class SelectIndexLambda(
    val zapNameState: MutableState<*>,
    val isPlayingState: MutableState<*>,
    val bufferingState: MutableState<*>,
    val context: Context,
    val catchupState: MutableState<*>,
    val lockOwner: Any?,
    val triedUrls: Set<*>,
    val triedFeeds: Set<*>,
    val failoverTried: BooleanArray,
    val repo: XtreamRepository,
    val lockedCats: State<*>,
    val lockedChs: State<*>,
    val castingState: MutableState<*>,
    val videoResState: MutableState<*>,
    val upNextState: MutableState<*>,
    val infoSeqState: MutableIntState,
    val castPlayer: CastPlayer,
    val player: ExoPlayer,
    val itemState: MutableState<*>,
    val castProgress: IntArray,
    val failureState: MutableState<*>
) : Function1<Int, Any?> {
    /**
     * The index goes last, after the captured values. The parameter order differs from
     * ZapChannelLambda, so arguments cannot simply be copied between the two.
     */
    override fun invoke(index: Int): Any? = playerScreenSelectIndex(
        this.zapNameState,
        this.isPlayingState,
        this.bufferingState,
        this.context,
        this.catchupState,
        this.lockOwner,
        this.triedUrls,
        this.triedFeeds,
        this.failoverTried,
        this.repo,
        this.lockedCats,
        this.lockedChs,
        this.castingState,
        this.videoResState,
        this.upNextState,
        this.infoSeqState,
        this.castPlayer,
        this.player,
        this.itemState,
        this.castProgress,
        this.failureState,
        index
    )
}
