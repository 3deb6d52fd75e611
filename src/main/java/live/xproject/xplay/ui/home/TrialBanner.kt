/*
 * Shows a tappable card with the trial price and account status, loading its data once on first
 * composition. TrialBanner creates three state holders, hands them to loadTrialBanner inside a
 * LaunchedEffect, and recomposes as that loader fills them. Tapping the row passes the current
 * subscribe value to openSubscribeLink.
 */
package live.xproject.xplay.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import live.xproject.xplay.R

/**
 * Opens the link in whatever app handles ACTION_VIEW. NEW_TASK lets a non-Activity context start
 * it, and runCatching drops any failure, such as no app matching the link.
 */
private fun openSubscribeLink(context: Context, subscribe: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(subscribe))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
fun TrialBanner() {
    val context = LocalContext.current
    // Passes holders rather than plain values, so loadTrialBanner can write into them from its
    // coroutine.
    val expSecState = remember { mutableLongStateOf(0L) }
    val subscribeState = remember { mutableStateOf("") }
    val priceState = remember { mutableStateOf("") }
    val expSec by expSecState
    val subscribe by subscribeState
    val price by priceState
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { loadTrialBanner(expSecState, subscribeState, priceState) }
    // Rebuilt only when a field changes; with the default values it reads
    // expSec=0|subscribe=|price=.
    val localized = remember(expSec, subscribe, price) {
        "expSec=$expSec|subscribe=$subscribe|price=$price"
    }

    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.onSurface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The lambda reads the latest subscribe value on each tap.
        Row(
            Modifier
                .clickable { openSubscribeLink(context, subscribe) }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank price drops this Text, so the weighted status Text fills the row alone.
            if (price.isNotBlank()) {
                Text(
                    stringResource(R.string.trial_banner_price, price),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                    fontSize = 10.sp,
                )
            }
            Text(
                localized,
                modifier = Modifier.weight(1f),
                color = Color.White,
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
                fontSize = 10.sp,
            )
        }
    }
}
