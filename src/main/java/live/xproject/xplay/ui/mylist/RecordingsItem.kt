/*
 * Shows the recordings entry as one lazy-list item; tapping it calls the onOpenRecordings callback
 * passed in.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecordingsItem(
    private val onOpenRecordings: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        RecordingsEntry(onClick = this@RecordingsItem.onOpenRecordings)
    }
}
