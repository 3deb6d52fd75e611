package live.xproject.xplay.core

import android.content.Context
import java.io.File
import live.xproject.xplay.ui.player.PlayItem

/**
 * On-device health ledger: the screen in front and each playback failure, one tab-separated line
 * per failure in filesDir/health.log. The file starts over once it passes 64 KB.
 */
object AppHealth {
    private const val FILE = "health.log"
    private const val MAX_BYTES = 64 * 1024L

    @Volatile private var screen = ""

    fun setScreen(name: String) { screen = name }

    /**
     * [outcome] is "failed", or "fallback" when a recovery was issued; [network] tells a network
     * error; [reason] names where it failed.
     */
    fun playbackFailed(
        context: Context, item: PlayItem, engine: String, outcome: String,
        network: Boolean, code: Int, reason: String,
    ) {
        // A ledger that can't be written never disturbs playback.
        runCatching {
            val f = File(context.filesDir, FILE)
            if (f.length() > MAX_BYTES) f.delete()
            f.appendText(
                listOf(
                    System.currentTimeMillis(), screen, engine, outcome, item.streamId, item.title,
                    if (item.isLive) "live" else "vod", if (network) "network" else "", code, reason,
                ).joinToString("\t") + "\n"
            )
        }
    }
}
