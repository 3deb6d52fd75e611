package live.xproject.xplay.ui.components

/**
 * Wrong master-PIN attempts in a row and the end of the current lockout (elapsedRealtime ms), kept
 * for the process so they carry over from one [MasterPinDialog] to the next.
 */
object PinThrottle {
    var wrong = 0
    var until = 0L
}
