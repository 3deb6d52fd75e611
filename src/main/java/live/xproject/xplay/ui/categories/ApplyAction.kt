package live.xproject.xplay.ui.categories

/** Forwards the call to [action]. */
class ApplyAction(private val action: () -> Unit) : () -> Unit {
    /**
     * Runs action synchronously every time; repeated calls repeat the action with no guard.
     */
    override fun invoke() {
        action()
    }
}
