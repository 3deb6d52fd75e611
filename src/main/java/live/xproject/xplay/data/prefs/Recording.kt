package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/**
 * Uno de los directos capturados. [recording] es true mientras seguimos
 * grabando ese directo concreto; false cuando ya no.
 */
@Serializable
data class Recording(
    val id: String,
    val title: String,
    val channel: String,
    val path: String,
    val started: Long,
    val sizeBytes: Long = 0,
    val recording: Boolean = true, // true = se está grabando ahora mismo
)
