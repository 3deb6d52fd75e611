package live.xproject.xplay.ui.player

/** A channel in the player's zap list. */
data class ZapChannel(
    val num: Int,
    val name: String,
    val streamId: Int,
    val logo: String? = null,
    val hasArchive: Boolean = false,
    val categoryId: String? = null
)
