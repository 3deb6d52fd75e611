package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * trialinfo.php: trial length and where to subscribe. Missing keys decode to empty values.
 */
@Serializable
data class TrialInfo(
    val telegram: String = "",
    @Serializable(with = TolerantInt::class) val hours: Int = 0,
    val subscribe: String = "",
    val price: String = "",
)
