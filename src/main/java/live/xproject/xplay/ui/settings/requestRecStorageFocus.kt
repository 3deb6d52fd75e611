/*
 * Polls the requesters map for focusKey and requests focus once an entry is present and accepts
 * it.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.ui.focus.FocusRequester
import java.util.HashMap
import kotlinx.coroutines.delay
import live.xproject.xplay.data.prefs.RecVolume

// Retries focusing the requester up to 12 times, 60 ms apart, until it succeeds.
internal suspend fun requestRecStorageFocus(
    tv: Boolean,
    vols: List<RecVolume>?,
    requesters: HashMap<String, FocusRequester>,
    focusKey: String,
) {
    // Skipped entirely when not on TV or when vols is null.
    if (!tv || vols == null) return
    repeat(12) {
        val requester = requesters[focusKey]
        // An exception from requestFocus counts as a miss and leads to another retry.
        if (requester != null && runCatching { requester.requestFocus() }.isSuccess) {
            return
        }
        delay(60L)
    }
}
