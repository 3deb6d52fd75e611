package live.xproject.xplay.ui.components

import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.Job

/** Basılı tutma (hold) durumu. */
internal class Hold {
    /**
     * These are plain vars, not Compose state, so changing them never triggers recomposition.
     */
    var pressed = false
    var self = false
    var fired = false
    var downAt = 0L
    var within = false
    var press: PressInteraction.Press? = null
    /** The pending hold timer, cancelled on key up. */
    var job: Job? = null
}
