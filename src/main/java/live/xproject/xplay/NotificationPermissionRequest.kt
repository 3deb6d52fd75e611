/*
 * Asks the user for the notification permission through the caller's launcher, but only when a
 * check shows that it is not granted yet.
 */
package live.xproject.xplay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/** Asks for POST_NOTIFICATIONS when it isn't granted yet */
internal suspend fun requestNotificationPermission(context: Context, permLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // The launch returns at once, and the user's Boolean answer arrives later in the
        // launcher's own callback.
        permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
