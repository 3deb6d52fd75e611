package live.xproject.xplay.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/**
 * Wrong master-PIN attempts in a row and the end of the current lockout (elapsedRealtime ms), kept
 * for the process so they carry over from one [MasterPinDialog] to the next. [until] is snapshot
 * state: a dialog that reads it recomposes when a lockout starts, so its countdown shows.
 */
object PinThrottle {
    var wrong = 0
    var until by mutableLongStateOf(0L)
}
