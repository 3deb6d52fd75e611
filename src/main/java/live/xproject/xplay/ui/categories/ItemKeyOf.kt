/*
 * Maps a list index to the key of the category stored at that position.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category

class ItemKeyOf(private val key: Function1<Category, Any>, private val items: List<Category>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
