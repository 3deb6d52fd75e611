package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * No-argument action that starts or retries playback through playOrRetry. A null channel is passed
 * through as it stands.
 */
private class VlcPlaybackAction(
    private val channel: ZapChannel?,
    private val resume: Boolean,
    private val lockOwner: Any,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val failoverTried: BooleanArray,
    private val lockedCats: State<Set<String>>,
    private val lockedChs: State<Set<Int>>,
    private val item: MutableState<PlayItem>,
    private val videoRes: MutableState<String?>,
    private val voutSeq: MutableState<Int>,
    private val volHint: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val steadySince: LongArray,
    private val vlc: LibVLC,
    private val player: MediaPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The resume flag and the shared retry and lock state are forwarded unchanged.
     */
    override fun invoke() {
        playOrRetry(
            channel,
            resume,
            lockOwner,
            triedUrls,
            triedFeeds,
            failoverTried,
            lockedCats,
            lockedChs,
            item,
            videoRes,
            voutSeq,
            volHint,
            buffering,
            steadySince,
            vlc,
            player,
            isPlaying,
            failed,
        )
    }
}
