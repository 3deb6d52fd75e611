/*
 * Returns null for any item, so ContinueRowItem's cards all share one content type.
 */
package live.xproject.xplay.ui.mylist

internal object NullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
