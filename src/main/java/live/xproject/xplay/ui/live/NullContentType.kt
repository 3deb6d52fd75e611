/*
 * A content-type function that returns null for every item.
 */
package live.xproject.xplay.ui.live

object NullContentType : Function1<Any?, Nothing?> {
        override fun invoke(it: Any?): Nothing? = null
    }
