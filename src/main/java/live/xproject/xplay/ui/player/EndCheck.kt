package live.xproject.xplay.ui.player

/**
 * Did a stream end having played **nothing** (a connection / "stream not found"
 * failure, rather than a film that simply finished)?
 *
 * Only VOD / series count: no picture was ever shown and the position is still under
 * 3 s at end-of-stream. A live stream never counts.
 */

internal fun endedWithoutPlaying(isLive: Boolean, hadPicture: Boolean, positionMs: Long) =
    !isLive && !hadPicture && positionMs < 3_000L
