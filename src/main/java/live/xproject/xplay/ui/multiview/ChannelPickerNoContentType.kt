package live.xproject.xplay.ui.multiview

// Default content type for every item: none.
internal object ChannelPickerNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
