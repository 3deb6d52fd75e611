package live.xproject.xplay.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

import live.xproject.xplay.data.repository.XtreamRepository

/**
 * Zero-argument callback that captures everything playerScreenZapToChannel needs for one channel.
 * The arrays are the same objects the caller holds, so writes made during the call to
 * failoverTried or castProgress are visible to the caller.
 */
class ZapChannelLambda(
    val channel: ZapChannel,
    val flag: Boolean,
    val lockOwner: Any?,
    val triedUrls: Set<*>,
    val triedFeeds: Set<*>,
    val failoverTried: BooleanArray,
    val repo: XtreamRepository,
    val lockedCats: State<*>,
    val lockedChs: State<*>,
    val zapNameState: MutableState<*>,
    val bufferingState: MutableState<*>,
    val catchupState: MutableState<*>,
    val castingState: MutableState<*>,
    val videoResState: MutableState<*>,
    val infoSeqState: MutableIntState,
    val castPlayer: CastPlayer,
    val player: ExoPlayer,
    val itemState: MutableState<*>,
    val castProgress: IntArray,
    val context: Context,
    val failureState: MutableState<*>
) : Function0<Any?> {
    /**
     * Arguments follow the order playerScreenZapToChannel declares. Many share a type, so swapping
     * two of them would still compile.
     */
    override fun invoke(): Any? = playerScreenZapToChannel(
        this.channel,
        this.flag,
        this.lockOwner,
        this.triedUrls,
        this.triedFeeds,
        this.failoverTried,
        this.repo,
        this.lockedCats,
        this.lockedChs,
        this.zapNameState,
        this.bufferingState,
        this.catchupState,
        this.castingState,
        this.videoResState,
        this.infoSeqState,
        this.castPlayer,
        this.player,
        this.itemState,
        this.castProgress,
        this.context,
        this.failureState
    )
}
