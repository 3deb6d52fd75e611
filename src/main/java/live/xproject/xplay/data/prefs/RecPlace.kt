package live.xproject.xplay.data.prefs

/** One recording location as shown to the user. Pure data. */
data class RecPlace(
    /** Located on internal storage. */
    val internal: Boolean,
    /** Currently mounted/ready. */
    val reachable: Boolean,
    val exists: Boolean,
    /** Volume label for the picker (null = no label). */
    val name: String?,
)
