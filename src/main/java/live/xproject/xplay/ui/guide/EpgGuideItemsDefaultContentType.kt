package live.xproject.xplay.ui.guide

// Default content type for guide items: always null.
object EpgGuideItemsDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // Returning null gives every guide item the same content type.
        return null
    }
}
