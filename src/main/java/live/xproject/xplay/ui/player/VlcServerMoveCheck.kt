package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState

/**
 * Asks about [failed] only while the player is still switching to it;
 * if the user already moved to another channel, nothing happens.
 */
internal fun checkSwitchedAway(
    failed: PlayItem,
    switchingFor: MutableState<PlayItem?>,
    askingFor: MutableState<PlayItem?>,
) {
    // This compares identity, not equality, so a re-created item with equal fields counts as a
    // different switch.
    if (switchingFor.value === failed) askingFor.value = failed
}
