/*
 * Holds one programme's title with its start and stop timestamps, unchecked.
 */
package live.xproject.xplay.ui.catchup

internal class Programme(val title: String, val startTs: Long, val stopTs: Long)
