package live.xproject.xplay.ui.player

/** Sin tipo de contenido: solo accede al elemento y devuelve null. */
class ChannelItemContentType(private val items: List<ZapChannel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range position; every item shares a null type.
        items[index]
        return null
    }
}
