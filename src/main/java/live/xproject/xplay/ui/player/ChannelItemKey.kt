package live.xproject.xplay.ui.player

class ChannelItemKey(private val key: (Int, ZapChannel) -> Any, private val items: List<ZapChannel>) : (Int) -> Any {
    /**
     * p1 must be a valid index into items; the key gets both the index and its channel.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
