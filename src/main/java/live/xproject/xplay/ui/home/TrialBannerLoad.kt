/*
 * Fills the banner's state holders from two IO-thread fetches, first account info, then trial
 * info.
 */
package live.xproject.xplay.ui.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTrialBanner(
    expSec: MutableLongState,
    subscribe: MutableState<String>,
    price: MutableState<String>,
) {
    // Any exception stops loading quietly, and holders already written keep their values.
    runCatching {
        val info = withContext(Dispatchers.IO) { fetchAccountInfo() }
        // A null or non-numeric expiry becomes 0.
        expSec.longValue = info?.expDate?.toLongOrNull() ?: 0L
        val trial = withContext(Dispatchers.IO) { fetchTrialInfo() }
        // Falls back to the Telegram link when no subscribe link is set
        subscribe.value = trial.subscribe.ifBlank { trial.telegram }
        price.value = trial.price
    }
}
