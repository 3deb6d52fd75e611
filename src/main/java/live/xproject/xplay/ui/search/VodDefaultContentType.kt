/*
 * Content-type function that returns null for every VOD movie.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.VodStream

internal object VodDefaultContentType : (VodStream) -> Nothing? {
    override fun invoke(item: VodStream): Nothing? = null
}
