package live.xproject.xplay.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import java.text.SimpleDateFormat
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream

// Re-runs the guide row content with its captured arguments, composer and change flags.
class GuideRowRecompose(
    val stream: LiveStream,
    val locked: Boolean,
    val lockOpen: Boolean,
    val list: List<EpgProg>?,
    val windowStart: Long,
    val windowEnd: Long,
    val nowSec: Long,
    val hScroll: ScrollState,
    val timeFmt: SimpleDateFormat,
    val onOpenPlayer: () -> Unit,
    val flags: Int,
    val flags1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments follow guideContent's parameter order; flags, flags1, composer and changed are
        // handed through unchanged.
        guideContent(
            stream,
            locked,
            lockOpen,
            list,
            windowStart,
            windowEnd,
            nowSec,
            hScroll,
            timeFmt,
            onOpenPlayer,
            flags,
            flags1,
            composer,
            changed,
        )
    }
}

// Composes one guide row into [composer], as a row restarting on its own does.
internal fun guideContent(
    stream: LiveStream,
    locked: Boolean,
    lockOpen: Boolean,
    list: List<EpgProg>?,
    windowStart: Long,
    windowEnd: Long,
    nowSec: Long,
    hScroll: ScrollState,
    timeFmt: SimpleDateFormat,
    onOpenPlayer: () -> Unit,
    flags: Int,
    flags1: Int,
    composer: Composer,
    changed: Int,
) {
    val row: @Composable () -> Unit = {
        GuideRow(stream, locked, lockOpen, list, windowStart, windowEnd, nowSec, hScroll, timeFmt,
            onPlay = { play(ServiceLocator.xtream, onOpenPlayer, stream) })
    }
    // A composable lambda is called with the composer and its change flags.
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, flags or 1)
}
