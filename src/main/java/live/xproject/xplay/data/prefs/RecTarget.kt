package live.xproject.xplay.data.prefs

import java.io.File

/** The resolved recording target. [fellBack] marks that a fallback dir is used instead of the
 * stored choice. */
data class RecTarget(
    val dir: File,
    val removable: Boolean,
    val fellBack: Boolean,
)
