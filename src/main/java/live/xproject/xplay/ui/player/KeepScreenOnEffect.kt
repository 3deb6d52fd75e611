/*
 * On disposal, clears the keep-screen-on flag from the given window; a null window is ignored.
 */
package live.xproject.xplay.ui.player

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
