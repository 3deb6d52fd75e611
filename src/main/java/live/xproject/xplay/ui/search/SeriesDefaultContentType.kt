/*
 * Content-type function that returns null for every series.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.SeriesStream

internal object SeriesDefaultContentType : (SeriesStream) -> Nothing? {
    override fun invoke(item: SeriesStream): Nothing? = null
}
