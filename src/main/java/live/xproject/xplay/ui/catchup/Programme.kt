package live.xproject.xplay.ui.catchup

/**
 * Values are stored as given; nothing checks that stopTs follows startTs.
 */
internal class Programme(private val title: String, private val startTs: Long, private val stopTs: Long) {
    fun getTitle(): String = title
    fun getStartTs(): Long = startTs
    fun getStopTs(): Long = stopTs
 }
