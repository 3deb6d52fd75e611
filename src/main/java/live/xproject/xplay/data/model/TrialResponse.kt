package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * trial.php: the trial line handed to this device. A body without "ok" reads as a refusal,
 * with [message] saying why.
 */
@Serializable
data class TrialResponse(
    val ok: Boolean = false,
    val username: String = "",
    val password: String = "",
    val portal: String = "",
    val message: String = "",
)
