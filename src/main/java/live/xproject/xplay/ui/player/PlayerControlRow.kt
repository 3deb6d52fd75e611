/*
 * Helpers behind the player's control row: they cycle the picture format and playback speed, hand
 * the current stream URL to an external app, enter picture-in-picture and restart a programme. The
 * companion helpers take the Compose state holders they need as parameters rather than reading the
 * class fields. They read and write those holders through the small top-level accessors at the end
 * of the file. Each helper first updates UI state and then applies or persists it, so later reads
 * in the same helper see the new value.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Rational
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.repository.XtreamRepository

// The player screen's control-row lambda. It holds the captured state and the helpers that cycle
// the picture format and playback speed, open the stream externally, enter picture-in-picture and
// start a programme from the beginning.
private class PlayerControlRow(
    private val lastInputDelegate: MutableState<Int>,
    private val onBack: () -> Unit,
    private val castPlayer: CastPlayer?,
    private val filmFormat: Boolean,
    private val player: ExoPlayer,
    private val context: Context,
    private val lockedCatsDelegate: State<Set<String>>,
    private val lockedChsDelegate: State<Set<Int>>,
    private val lockOwner: Any,
    private val triedUrls: MutableSet<String>,
    private val triedFeeds: MutableSet<Int>,
    private val failoverTried: BooleanArray,
    private val repo: XtreamRepository,
    private val castProgress: IntArray,
    private val itemDelegate: MutableState<PlayItem>,
    private val epgNowDelegate: MutableState<PlayerProgramme?>,
    private val atLiveEdgeDelegate: MutableState<Boolean>,
    private val showReportDelegate: MutableState<Boolean>,
    private val castingDelegate: MutableState<Boolean>,
    private val showCastDelegate: MutableState<Boolean>,
    private val showTracksDelegate: MutableState<Boolean>,
    private val picFormatDelegate: MutableState<PictureFormat>,
    private val boostIdxDelegate: MutableIntState,
    private val showInfoDelegate: MutableState<Boolean>,
    private val audioOnlyDelegate: MutableState<Boolean>,
    private val speedDelegate: MutableFloatState,
    private val sleepMinDelegate: MutableIntState,
    private val controlsVisibleDelegate: MutableState<Boolean>,
    private val zapNameDelegate: MutableState<String?>,
    private val catchupDelegate: MutableState<ZapChannel?>,
    private val infoChannelDelegate: MutableState<ZapChannel?>,
    private val infoShownDelegate: MutableState<Boolean>,
    private val infoSeqDelegate: MutableIntState,
    private val videoResDelegate: MutableState<String?>,
    private val feedsDelegate: MutableState<List<ZapChannel>?>,
    private val showFeedsDelegate: MutableState<Boolean>,
    private val recordingActiveDelegate: State<Int>,
    private val bufferingDelegate: MutableState<Boolean>,
    private val isPlayingDelegate: MutableState<Boolean>,
    private val durationDelegate: MutableLongState,
    private val positionDelegate: MutableLongState,
    private val epgListDelegate: MutableState<List<PlayerProgramme>>
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer?, changed: Int) {
    }

    companion object {
        /**
         * Advances the format with next() and persists its key, stored separately for film and
         * non-film content according to filmFormat.
         */
        private fun cyclePictureFormat(
            filmFormat: Boolean,
            picFormatDelegate: MutableState<PictureFormat>
        ) {
            setPicFormat(
                picFormatDelegate,
                picFormat(picFormatDelegate).next()
            )
            // The delegate is read again after the set, so the saved key belongs to the new
            // format; reading it before the set would persist the old one.
            ServiceLocator.appPrefs.savePictureFormat(filmFormat, picFormat(picFormatDelegate).key)
        }

        private fun cyclePlaybackSpeed(
            player: ExoPlayer,
            speedDelegate: MutableFloatState,
            castPlayer: CastPlayer?,
            castingDelegate: MutableState<Boolean>
        ) {
            // Pressing repeatedly steps 1.0, 1.25, 1.5, 2.0, 0.5, 0.75 and then wraps back to 1.0.
            val speeds = listOf(1.0f, 1.25f, 1.5f, 2.0f, 0.5f, 0.75f)
            // Matching uses exact float equality, so a speed outside the list, such as 1.1, counts
            // as index 0 and the next press gives 1.25.
            val cur = speeds.indexOf(playerSpeed(speedDelegate)).let { if (it >= 0) it else 0 }
            // The modulo wraps the last entry: at 0.75 (index 5), (5 + 1) % 6 = 0 selects 1.0.
            setPlayerSpeed(speedDelegate, speeds[(cur + 1) % speeds.size])
            // The state is set before the transport call, so if applying the speed throws,
            // runCatching swallows the error and the displayed speed still changes.
            runCatching { transport(castPlayer, player, castingDelegate).setPlaybackSpeed(playerSpeed(speedDelegate)) }
        }

        private fun openWithExternal(
            context: Context,
            itemDelegate: MutableState<PlayItem>
        ) {
            // Any failure, such as no app able to handle the intent, is swallowed and nothing is
            // opened.
            runCatching {
                val uri = Uri.parse(readCurrentItem(itemDelegate).url)
                val view = Intent(Intent.ACTION_VIEW).apply {
                    // NEW_TASK is required because the context may not be an Activity.
                    setDataAndType(uri, "video/*"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The chooser lets the user pick an app each time, and the flag is set on the
                // chooser too, because that is the intent actually started.
                context.startActivity(Intent.createChooser(view, "Open with")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        private fun enterPictureInPicture(
            context: Context,
            pipActiveDelegate: MutableState<Boolean>
        ) {
            runCatching {
                // The window always requests a fixed 16:9 ratio, whatever the video's real shape.
                val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                // A non-Activity context yields false without attempting the switch.
                val entered = (context as? Activity)?.enterPictureInPictureMode(params) ?: false
                // The flag mirrors whether the system accepted the request, and an exception
                // leaves it unchanged.
                setPipActive(pipActiveDelegate, entered)
            }
        }

        /**
         * Forwards its arguments unchanged to startFromBeginning, with the chosen programme passed
         * last.
         */
        private fun restartProgramme(
            repo: XtreamRepository,
            itemDelegate: MutableState<PlayItem>,
            epgNowDelegate: MutableState<PlayerProgramme?>,
            castPlayer: CastPlayer?,
            player: ExoPlayer,
            castingDelegate: MutableState<Boolean>,
            castProgress: IntArray,
            context: Context,
            atLiveEdgeDelegate: MutableState<Boolean>,
            prog: PlayerProgramme
        ) {
            startFromBeginning(repo, itemDelegate, epgNowDelegate, castPlayer, player, castingDelegate, castProgress, context, atLiveEdgeDelegate, prog)
        }
    }
}

/**
 * These accessors read and write the state holders' values, so each assignment is visible to the
 * composition observing them.
 */
private fun picFormat(state: MutableState<PictureFormat>): PictureFormat = state.value
private fun setPicFormat(state: MutableState<PictureFormat>, value: PictureFormat) { state.value = value }
private fun playerSpeed(state: MutableFloatState): Float = state.floatValue
private fun setPlayerSpeed(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setPipActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
