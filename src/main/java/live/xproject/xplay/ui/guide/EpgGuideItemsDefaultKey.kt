package live.xproject.xplay.ui.guide

// Default content type for guide items: always null.
object EpgGuideItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Returning null gives every guide item the same content type.
        return null
    }
}
