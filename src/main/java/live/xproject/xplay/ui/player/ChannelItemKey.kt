package live.xproject.xplay.ui.player

class ChannelItemKey(private val key: (Int, ZapChannel) -> Any, private val items: List<ZapChannel>) : (Int) -> Any {
    /**
     * index must be a valid index into items; the key gets both the index and its channel.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
