/*
 * Decides once whether the app runs on a TV-style device and keeps the answer in a volatile field.
 * The composable wrapper reads it through remember, so recompositions do not query system
 * services.
 */
package live.xproject.xplay.ui.components

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

object TvEnv {
    @Volatile private var cached: Boolean? = null

    fun isTv(context: Context): Boolean {
        cached?.let { return it }
        val app = context.applicationContext
        val ui = runCatching {
            val ums = app.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            ums?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)
        val pm = app.packageManager
        val leanback = runCatching { pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }.getOrDefault(false)
        // A failed touchscreen query defaults to true, as the other failed checks default to
        // false, so a failed query by itself cannot make the device count as a TV.
        val touch = runCatching { pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) }.getOrDefault(true)
        // A device without a touchscreen is treated as a TV even when neither TV check matches.
        val result = ui || leanback || (!touch)
        cached = result
        return result
    }
}

@Composable
fun isTv(): Boolean {
    val context = LocalContext.current
    return remember(context) { TvEnv.isTv(context) }
}
