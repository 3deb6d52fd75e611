/*
 * A function that ignores its argument and returns null for every item.
 */
package live.xproject.xplay.ui.categories

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
