/*
 * Shows the catch-up screen for the stream id and encoded channel name in the back-stack entry,
 * with back popping the stack and play pushing the player route.
 */
package live.xproject.xplay

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.catchup.CatchupScreen

class CatchupComposable(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Without arguments the id is 0 and the name is empty; a name that is present is
        // percent-decoded, so %20 becomes a space.
        CatchupScreen(
            streamId    = backStackEntry.arguments?.getInt("streamId") ?: 0,
            channelName = backStackEntry.arguments?.getString("channel")?.let { Uri.decode(it) } ?: "",
            onBack      = nav::popBackStack,
            onPlay      = { nav.navigate("player") },
        )
    }
}
