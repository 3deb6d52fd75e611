package live.xproject.xplay.core

/**
 * Tracks the time of the last successful catalogue load.
 */
object CatalogSync {
    /**
     * Volatile so other threads see the latest time; 0 means never loaded.
     */
    @Volatile
    var lastSuccessAt: Long = 0L
        private set

    fun markLoaded() {
        lastSuccessAt = System.currentTimeMillis()
    }
}
