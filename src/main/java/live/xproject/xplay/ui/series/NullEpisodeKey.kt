/*
 * Key function that ignores its argument and always returns null.
 */
package live.xproject.xplay.ui.series

private val nullEpisodeKey: (Any?) -> Any? = { null }
