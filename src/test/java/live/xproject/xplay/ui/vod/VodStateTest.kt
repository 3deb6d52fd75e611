/*
 * Checks VodState's sorting and query filter directly, on three items whose added values are a
 * number, null and a word.
 */
package live.xproject.xplay.ui.vod

import live.xproject.xplay.data.model.VodStream
import org.junit.Assert.assertEquals
import org.junit.Test

class VodStateTest {
    private val items = listOf(
        VodStream(1, "beta max", added = "300", rating5 = 2.0),
        VodStream(2, "Alpha", added = null, rating5 = 4.5),
        VodStream(3, "gamma", added = "soon", rating5 = 3.0),
    )
    private fun order(sort: String, query: String = "") = VodState(items = items, sort = sort, query = query).filtered.map { it.streamId }

    /** A-Z ignores case; "recent" takes the stream id where added is missing or not a number. */
    @Test fun sortsAndFilters() {
        assertEquals(listOf(1, 2, 3), order("default"))
        assertEquals(listOf(2, 1, 3), order("az"))
        // Worked through: item 1 sorts by 300, and items 2 and 3 by their ids 2 and 3, newest
        // first.
        assertEquals(listOf(1, 3, 2), order("recent"))
        assertEquals(listOf(2, 3, 1), order("rating"))
        assertEquals(listOf(1, 2, 3), order("unknown"))
        // "MA" matches beta max and gamma but not Alpha; rating then orders 3.0 before 2.0.
        assertEquals(listOf(3, 1), order("rating", query = "MA"))
    }
}
