/*
 * Maps a list index to the content type of the category at that position.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category

class ItemContentTypeOf(private val contentType: Function1<Category, Any?>, private val items: List<Category>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
