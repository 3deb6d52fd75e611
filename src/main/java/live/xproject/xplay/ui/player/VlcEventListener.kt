package live.xproject.xplay.ui.player

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Carries the player screen's state so each libVLC event can be handed to handleVlcEvent; the
 * listener holds no logic itself. All state is passed as shared references, so whatever
 * handleVlcEvent writes is seen by every other holder of the same objects.
 */
private class VlcEventListener(
    private val steadySince: LongArray,
    private val player: MediaPlayer,
    private val failoverTried: BooleanArray,
    private val retryCount: IntArray,
    private val context: Context,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val switchingFor: MutableState<PlayItem?>,
    private val askingFor: MutableState<PlayItem?>,
    private val item: MutableState<PlayItem>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val vlc: LibVLC,
    private val infoChannel: MutableState<ZapChannel?>,
    private val infoShown: MutableState<Boolean>,
    private val infoSeq: MutableState<Int>,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val lockOwner: Any,
    private val failed: MutableState<Boolean>,
    private val retryPending: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) : MediaPlayer.EventListener {
    /**
     * libVLC calls this for every player event. The event goes last, after the captured state.
     */
    override fun onEvent(event: MediaPlayer.Event) {
        handleVlcEvent(
            steadySince,
            player,
            failoverTried,
            retryCount,
            context,
            onDone,
            scope,
            switchingFor,
            askingFor,
            item,
            positionMs,
            durationMs,
            videoRes,
            voutSeq,
            volHint,
            buffering,
            isPlaying,
            vlc,
            infoChannel,
            infoShown,
            infoSeq,
            triedUrls,
            triedFeeds,
            lockedCats,
            lockedChs,
            lockOwner,
            failed,
            retryPending,
            loading,
            event,
        )
    }
}
