/*
 * Content-type function that returns null for every item, whatever its type.
 */
package live.xproject.xplay.ui.mylist

internal object FavoriteNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
