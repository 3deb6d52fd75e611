package live.xproject.xplay.ui.mylist

// Default content type of poster row items: none.
private class PosterRowNullType {
    /**
     * Every item gets the same null type, whatever it is.
     */
    operator fun invoke(item: Any?): Nothing? = null
}
