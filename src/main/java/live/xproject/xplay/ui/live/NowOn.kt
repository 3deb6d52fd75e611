/*
 * Pairs a title with start and stop values, both held as Long.
 */
package live.xproject.xplay.ui.live

data class NowOn(val title: String, val start: Long, val stop: Long)
