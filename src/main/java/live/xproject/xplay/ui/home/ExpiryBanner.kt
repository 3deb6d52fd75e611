/*
 * Shows a home-screen banner about the account's subscription, fetched once from
 * ServiceLocator.xtream.accountInfo() on the IO dispatcher when the composable enters composition.
 * The expiry in Unix seconds and any refusal from AccountState.refusal go into remembered state,
 * so the banner recomposes once they arrive. An expired, banned or disabled refusal is shown
 * whatever the date. Otherwise the banner appears only when an expiry is known and falls within
 * WARN_DAYS. A Renew button opens the brand's support URL when one is set, and the close button
 * hides the banner while this remembered state lives.
 */
package live.xproject.xplay.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.BrandState

/**
 * The window is in days but is compared against seconds, so 7 × 86,400 = 604,800 seconds.
 */
private const val WARN_DAYS = 7L
private val Amber = Color(0xFFFFCE6A)

@Composable
fun ExpiryBanner() {
    val ctx: Context = LocalContext.current
    // Zero stands for no known expiry and, with no refusal, suppresses the banner.
    var expSec by remember { mutableLongStateOf(0L) }
    // This is remembered only while the composable stays in composition, so the banner shows again
    // after it leaves and comes back.
    var supportDismissed by remember { mutableStateOf(false) }
    var accountIssue by remember { mutableStateOf<AccountIssue?>(null) }
    // Keyed on Unit, this runs once per entry into composition; runCatching swallows fetch
    // failures and leaves the defaults, so nothing is shown.
    LaunchedEffect(Unit) {
        runCatching {
            val info = withContext(Dispatchers.IO) { ServiceLocator.xtream.accountInfo() }
            // A missing or non-numeric expDate becomes 0.
            expSec = info?.expDate?.toLongOrNull() ?: 0L
            if (info != null) accountIssue = AccountState.refusal(info)
        }
    }
    // Inactive accounts (expired / banned / disabled) are always shown with the exact reason,
    // unlike the subscription warning, which only appears within WARN_DAYS of expiry.
    val disabledRes = when (accountIssue) {
        AccountIssue.EXPIRED  -> R.string.account_expired
        AccountIssue.BANNED   -> R.string.account_banned
        AccountIssue.DISABLED -> R.string.account_disabled
        else -> null
    }
    // These early returns happen before any layout is emitted, so a hidden banner takes no space.
    if (supportDismissed) return
    if (disabledRes == null && expSec <= 0L) return

    // This is seconds left and turns negative once expiry passes; for example, 200,000 gives
    // daysLeft 2 and hoursLeft 55.
    val remaining = expSec - System.currentTimeMillis() / 1000L
    // An expiry further out than 604,800 seconds hides the banner unless there is a refusal.
    if (disabledRes == null && remaining > WARN_DAYS * 86_400L) return
    val daysLeft = remaining / 86_400L
    val hoursLeft = remaining / 3_600L
    val expired = remaining <= 0L

    // A negative remaining value also gives daysLeft below 3, so a lapsed subscription is urgent
    // and uses amber.
    val urgent = disabledRes != null || daysLeft < 3
    val accent = if (urgent) Amber else Color(0xFF7FB0FF)
    val bg = if (urgent) Color(0x33FFCE6A) else Color(0x332B6FF0)
    // The branches are checked in order: the refusal text wins, then expired, then whole days,
    // then hours. For example, 5,000 seconds left gives 0 days and 1 hour, so "ends in 1 hour";
    // 3,000 seconds gives 0 hours and hits the last branch.
    val text = when {
        disabledRes != null -> stringResource(disabledRes)
        expired -> "Your subscription has expired"
        daysLeft >= 1 -> "Your subscription ends in $daysLeft ${if (daysLeft == 1L) "day" else "days"}"
        hoursLeft >= 1 -> "Your subscription ends in $hoursLeft ${if (hoursLeft == 1L) "hour" else "hours"}"
        else -> "Your subscription ends within the hour"
    }
    // The Renew button opens the provider's support link; it is hidden when no link is set.
    val supportUrl = BrandState.supportUrl

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.EventBusy,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // This hint matches whether the Renew button below is shown.
            Text(
                if (!supportUrl.isNullOrBlank()) "Tap Renew to contact your provider."
                else "Contact your provider to renew.",
                color = Color(0xFFB9C2CE),
                fontSize = 11.sp,
            )
        }
        // A null or blank URL omits the Renew button entirely.
        if (!supportUrl.isNullOrBlank()) {
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(accent)
                    .tvFocusBorder(9)
                    .clickable {
                        // startActivity throws if no app handles the URL, and runCatching turns
                        // that into a no-op tap; FLAG_ACTIVITY_NEW_TASK lets ctx start it even
                        // when it is not an Activity.
                        runCatching {
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Renew", color = Color(0xFF0A0E17), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(4.dp))
        // Tapping here sets supportDismissed, and the next recomposition returns early.
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .tvFocusBorder(8)
                .clickable { supportDismissed = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, contentDescription = "Dismiss", modifier = Modifier.size(18.dp), tint = Color(0xFFB9C2CE))
        }
    }
}
