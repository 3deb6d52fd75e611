package live.xproject.xplay.ui.live

/** Mutable boolean flag holder. */
private class Armed { var value: Boolean = false }
