/*
 * Turns the select keys (Enter, numpad Enter, Space, D-pad center) on a focusable element into a
 * click on a short press or a hold action once the key stays down, and mirrors the press to an
 * optional interaction source. The focus callback, the key handler and the hold coroutine all
 * share the remembered `h` state: pressed, fired, downAt, press and job. Key down starts a press
 * interaction and a delayed hold coroutine. Key up cancels that coroutine and clicks only if no
 * hold happened, and losing focus resets the state and cancels the press. Back and all non-select
 * keys are never consumed.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlinx.coroutines.launch

fun Modifier.tvHoldKeys(
    onClick: () -> Unit,
    onHold: () -> Unit,
    interactionSource: MutableInteractionSource? = null
): Modifier = composed {
    val view = LocalViewConfiguration.current
    // Hold threshold is the system long-press timeout, but never shorter than 500 ms
    val holdMs = maxOf(view.longPressTimeoutMillis, 500L)
    // Updated state lets the hold coroutine and key handler, which outlive one composition, call
    // the latest lambdas and source passed by the caller.
    val onClickState = rememberUpdatedState(onClick)
    val onHoldState = rememberUpdatedState(onHold)
    val interactionRef = rememberUpdatedState(interactionSource)
    // Survives recomposition so one press spans many key events.
    val h = remember { Hold() }
    // Ends the pending press interaction, as a cancel or as a normal release
    val release = { cancel: Boolean ->
        val p = h.press
        if (p != null) {
            // Cleared before emitting, so a second call finds null and emits no duplicate Release
            // or Cancel.
            h.press = null
            interactionRef.value?.tryEmit(
                if (cancel) PressInteraction.Cancel(p) else PressInteraction.Release(p)
            )
        }
    }
    this
        .onFocusChanged { s ->
            h.self = s.isFocused
            h.within = s.hasFocus
            // Clearing pressed stops a pending hold coroutine from firing when it wakes, and
            // Cancel lets any indication drop its press state.
            if (!s.isFocused) {
                h.pressed = false
                h.fired = false
                release(true)
            }
        }
        .onPreviewKeyEvent { ev ->
            val code = ev.nativeKeyEvent.keyCode
            val isDown = ev.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN
            val isUp = ev.nativeKeyEvent.action == android.view.KeyEvent.ACTION_UP
            // Held if the system flags a long press, the key auto-repeats, or our own press is old
            // enough; e.g. holdMs 500, downAt 1000, now 1600 gives 600 ≥ 500, so held.
            val isHeld = ev.nativeKeyEvent.isLongPress ||
                ev.nativeKeyEvent.repeatCount > 0 ||
                (h.pressed && h.downAt != 0L && System.currentTimeMillis() - h.downAt >= holdMs)
            if (ev.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK) return@onPreviewKeyEvent false

            if (isDown) {
                val isSelectKey = code == android.view.KeyEvent.KEYCODE_ENTER ||
                    code == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    code == android.view.KeyEvent.KEYCODE_SPACE ||
                    code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                // Other keys, such as D-pad directions, pass through so focus can move, held or not.
                isSelectKey || return@onPreviewKeyEvent false
                // A held down is consumed without restarting, so repeats never start a second
                // press or timer.
                isHeld && return@onPreviewKeyEvent true
                if (ev.nativeKeyEvent.repeatCount > 0) return@onPreviewKeyEvent true
                // Ignores a fresh down while a press is already open.
                if (!h.pressed) {
                    h.pressed = true
                    h.fired = false
                    h.downAt = System.currentTimeMillis()
                    val p = PressInteraction.Press(
                        androidx.compose.ui.geometry.Offset(0f, 0f)
                    )
                    h.press = p
                    interactionRef.value?.tryEmit(p)
                    // Fires the hold action once the key has stayed down for holdMs
                    h.job = kotlinx.coroutines.MainScope().launch {
                        kotlinx.coroutines.delay(holdMs)
                        // Re-checked because focus loss may have cleared pressed during the delay.
                        if (h.pressed) {
                            h.fired = true
                            onHoldState.value.invoke()
                        }
                    }
                }
                return@onPreviewKeyEvent true
            }
            if (isUp) {
                val isSelectKey = code == android.view.KeyEvent.KEYCODE_ENTER ||
                    code == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    code == android.view.KeyEvent.KEYCODE_SPACE ||
                    code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                isSelectKey || return@onPreviewKeyEvent false
                runCatching { h.job?.cancel(); h.job = null }
                h.pressed = false
                // isHeld was computed before pressed was cleared. With holdMs 500, up 300 ms after
                // down with no repeats gives false and a click, while up at 600 ms gives true and
                // no click.
                val wasHeld = isHeld || h.fired
                h.fired = false
                if (!wasHeld) {
                    release(false)
                    onClickState.value.invoke()
                } else {
                    // A finished hold ends with Cancel rather than Release, so it never reads as a
                    // click.
                    release(true)
                }
                return@onPreviewKeyEvent true
            }
            // Other actions pass through untouched.
            return@onPreviewKeyEvent false
        }
}
