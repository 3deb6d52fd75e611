package live.xproject.xplay.ui.guide

// EPG programme with its title and start and stop times.
data class EpgProg(
    val title: String,
    val start: Long,
    val stop: Long,
)
