package live.xproject.xplay.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Slot-selection callback that captures the player state once, so the caller only supplies the
 * chosen slot number.
 */
private class VlcSlotSelected(
    private val switchingFor: MutableState<PlayItem?>,
    private val askingFor: MutableState<PlayItem?>,
    private val item: MutableState<PlayItem>,
    private val context: Context,
    private val infoChannel: MutableState<ZapChannel?>,
    private val lockOwner: Any,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val failoverTried: BooleanArray,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val steadySince: LongArray,
    private val vlc: LibVLC,
    private val player: MediaPlayer,
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : (Int) -> Unit {
    /**
     * The slot goes last. All other arguments are the captured shared state.
     */
    override fun invoke(slot: Int) {
        onSlotSelected(
            switchingFor,
            askingFor,
            item,
            context,
            infoChannel,
            lockOwner,
            triedUrls,
            triedFeeds,
            failoverTried,
            lockedCats,
            lockedChs,
            videoRes,
            voutSeq,
            volHint,
            steadySince,
            vlc,
            player,
            buffering,
            isPlaying,
            slot,
        )
    }
}
