/*
 * Binds one channel and a flag to player-screen state as a no-argument function that calls
 * playerScreenZapToChannel. All 21 constructor values are forwarded in declaration order, and the
 * result is returned unchanged.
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
 * channel and flag are fixed per instance, while the states, sets and arrays are shared
 * references, so each invoke acts on current screen state.
 */
class ZapChannelAction(
    val channel: ZapChannel,
    val flag: Boolean,
    val lockOwner: Any?,
    val triedUrls: MutableSet<String>,
    val triedFeeds: MutableSet<Int>,
    val failoverTried: BooleanArray,
    val repo: XtreamRepository,
    val lockedCats: State<Set<String>>,
    val lockedChs: State<Set<Int>>,
    val zapNameState: MutableState<String?>,
    val bufferingState: MutableState<Boolean>,
    val catchupState: MutableState<ZapChannel?>,
    val castingState: MutableState<Boolean>,
    val videoResState: MutableState<String?>,
    val infoSeqState: MutableIntState,
    val castPlayer: CastPlayer?,
    val player: ExoPlayer,
    val itemState: MutableState<PlayItem>,
    val castProgress: IntArray,
    val context: Context,
    val failureState: MutableState<String?>
) : Function0<Any?> {
    /**
     * Nothing is cached between calls, so invoking twice calls playerScreenZapToChannel twice.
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
