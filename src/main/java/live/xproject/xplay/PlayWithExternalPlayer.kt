package live.xproject.xplay

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.navigation.NavHostController

import live.xproject.xplay.ui.player.Playback

/**
 * "Play with..." — hand the currently-playing stream to an external player
 * via an ACTION_VIEW chooser, then pop the in-app player off the back stack.
 */
internal suspend fun playWithExternalPlayer(nav: NavHostController, ctx: Context) {
    // With no current playback, no chooser is shown, but the player screen is still popped.
    Playback.current?.let { m ->
        runCatching {
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(m.url), "video/*")
                        putExtra("title", m.title)
                        // NEW_TASK lets this start from a non-Activity context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                    "Play with",
                ),
            )
        }
    }
    nav.popBackStack()
}
