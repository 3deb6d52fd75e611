/*
 * Checks that rssTitles takes each item's title from an RSS 2.0 feed, decoding entities and
 * keeping CDATA as text, while the channel's own title is never returned.
 */
package live.xproject.xplay.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsTickerTest {
    @Test fun tickerShowsTheItemTitlesOnly() {
        val rss = """<?xml version="1.0"?><rss version="2.0"><channel><title>Feed</title>
            <item><title>First &amp; foremost</title><link>https://x</link></item>
            <item><title><![CDATA[Second <b>news</b>]]></title></item>
            <item><title>  </title></item><item><description>no title</description></item>
            </channel></rss>"""
        // Four items go in and two titles come out: the blank title and the item with only a
        // description are dropped, and the markup inside CDATA stays literal.
        assertEquals(listOf("First & foremost", "Second <b>news</b>"), rssTitles(rss))
    }
}
