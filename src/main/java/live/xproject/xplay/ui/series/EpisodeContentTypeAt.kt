/*
 * Turns a per-episode content-type function into a lookup by list index.
 */
package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.Episode

private fun episodeContentTypeAt(contentType: (Episode) -> Any?, items: List<Episode>): (Int) -> Any? =
    { index -> contentType(items[index]) }
