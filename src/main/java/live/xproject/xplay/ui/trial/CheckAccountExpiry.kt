package live.xproject.xplay.ui.trial

import androidx.compose.runtime.MutableState
import live.xproject.xplay.core.ServiceLocator

// Re-check the account's expiry; if it's active again, drop out of the paywall, otherwise
// show that it's still expired.
internal suspend fun checkAccountExpiry(
    onActivated: () -> Unit,
    checking: MutableState<Boolean>,
    stillExpired: MutableState<Boolean>,
) {
    val info = runCatching { ServiceLocator.xtream.accountInfo() }.getOrNull()
    val nowSec = System.currentTimeMillis() / 1000
    val expSec = info?.expDate?.toLongOrNull()
    // Expiry is in epoch seconds. A missing or non-numeric date counts as active; a failed lookup
    // never does.
    val active = info != null && (expSec == null || expSec > nowSec)
    // Cleared before either outcome, so the button works again.
    checking.value = false
    if (active) onActivated() else stillExpired.value = true
}
