/*
 * Shows the downloads entry as one lazy-list item; tapping it calls the onOpenDownloads callback
 * passed in.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DownloadsItem(
    private val onOpenDownloads: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DownloadsEntry(onClick = this@DownloadsItem.onOpenDownloads)
    }
}
