/*
 * Packages player-screen state into a one-argument function that calls playerScreenSelectIndex.
 * The constructor captures 21 values, and invoke passes them in declaration order before the
 * index, returning whatever playerScreenSelectIndex returns. Being a Function1, an instance can be
 * handed straight to code expecting an (Int) -> Any? callback.
 */
package live.xproject.xplay.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

import live.xproject.xplay.data.repository.XtreamRepository

/**
 * States, sets and arrays are held by reference, so each call sees their current contents rather
 * than the values present when the action was built.
 */
class SelectIndexAction(
    val zapNameState: MutableState<String?>,
    val isPlayingState: MutableState<Boolean>,
    val bufferingState: MutableState<Boolean>,
    val context: Context,
    val catchupState: MutableState<ZapChannel?>,
    val lockOwner: Any?,
    val triedUrls: MutableSet<String>,
    val triedFeeds: MutableSet<Int>,
    val failoverTried: BooleanArray,
    val repo: XtreamRepository,
    val lockedCats: State<Set<String>>,
    val lockedChs: State<Set<Int>>,
    val castingState: MutableState<Boolean>,
    val videoResState: MutableState<String?>,
    val upNextState: MutableState<PlayItem?>,
    val infoSeqState: MutableIntState,
    val castPlayer: CastPlayer?,
    val player: ExoPlayer,
    val itemState: MutableState<PlayItem>,
    val castProgress: IntArray,
    val failureState: MutableState<String?>
) : Function1<Int, Any?> {
    /**
     * The index goes last, after the captured values. The parameter order differs from
     * ZapChannelAction, so arguments cannot simply be copied between the two.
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
