package live.xproject.xplay.ui.player

/** Programa EPG. */
data class PlayerProgramme(
    val title: String,
    val start: Long,
    val stop: Long
)
