package live.xproject.xplay.data.prefs

/** Free-space snapshot of one storage volume. */
data class RecVolume(
    val key: String,
    val internal: Boolean,
    val name: String?,
    val free: Long,
    val total: Long,
)
