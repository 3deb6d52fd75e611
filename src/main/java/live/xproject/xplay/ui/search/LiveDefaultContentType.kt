/*
 * Content-type function that returns null for every live stream.
 */
package live.xproject.xplay.ui.search

import live.xproject.xplay.data.model.LiveStream

internal object LiveDefaultContentType : (LiveStream) -> Nothing? {
    override fun invoke(item: LiveStream): Nothing? = null
}
