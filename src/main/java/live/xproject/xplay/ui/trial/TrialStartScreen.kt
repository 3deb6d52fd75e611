/*
 * Shows the first-run trial offer and turns one tap into a logged-in session. A one-off effect
 * fetches the trial length and an optional Telegram link into local state, which the headline and
 * the extra button read. Tapping the main button requests trial credentials keyed by the license
 * device id, then repeatedly calls the xtream login with them until it succeeds, a known account
 * issue is reported, or the attempt limit runs out. Success leaves through onStarted, failures
 * stay on screen as an error line, and onLogin leads to the manual login path.
 */
package live.xproject.xplay.ui.trial

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountIssue
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.repository.LineRefused
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/**
 * First screen for a brand-new user: a one-tap "START FREE TRIAL" that requests trial
 * credentials for this device and logs in with them.
 */
@Composable
fun TrialStartScreen(
    onStarted: () -> Unit,   // credentials accepted -> enter the app
    onLogin: () -> Unit,     // "I already have a login" fallback
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // loading both disables the main button and swaps its label for a spinner, so a second tap
    // cannot start a parallel request while one is in flight.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // telegram stays blank until the config call supplies a value, and a blank value keeps the
    // Telegram button hidden.
    var telegram by remember { mutableStateOf("") }
    var hours by remember { mutableStateOf(24) }

    // Load the trial length and Telegram link. Silent: if it fails we simply keep the
    // built-in 24-hour default.
    LaunchedEffect(Unit) {
        val t = runCatching { NetworkModule.configApi.trialInfo("https://xplay.example/api/trialinfo.php") }.getOrNull()
        if (t != null) {
            telegram = t.telegram
            // A zero or negative hours value is ignored; for example, hours = 0 from the server
            // keeps the headline at 24.
            if (t.hours > 0) hours = t.hours
        }
    }

    // The account messages are resolved here during composition because stringResource is
    // composable and cannot be called from the coroutine that later picks one of them.
    val accountExpired = stringResource(R.string.account_expired)
    val accountBanned = stringResource(R.string.account_banned)
    val accountDisabled = stringResource(R.string.account_disabled)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF10203F), XBg))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            XPlayLogo(size = 72.dp, fontSize = 38.sp)

            Text(
                text = "Watch free for $hours hours",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 22.dp),
            )
            Text(
                text = "Tap below to start your free trial instantly. No sign up, no card. Full access to all channels, movies and series.",
                color = XMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )

            // orEmpty keeps the Text valid while error is null, which includes the moment this
            // block is animating out after error was cleared.
            AnimatedVisibility(visible = error != null) {
                Text(
                    text = error.orEmpty(),
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }

            // Declared locally so it captures this screen's state and scope; loading is set and
            // error is cleared before launching, so the next frame already shows the new attempt.
            fun startTrial() {
                loading = true
                error = null
                scope.launch {
                    val deviceId = ServiceLocator.license.deviceId
                    // 1) Ask for trial credentials for this device.
                    val trial = runCatching {
                        NetworkModule.configApi.trial("https://xplay.example/api/trial.php?device=$deviceId")
                    }.getOrNull()
                    // Three rejections share one path: no response at all, ok false, or a blank
                    // username. The server's message is shown when it is non-blank, otherwise the
                    // generic retry text.
                    if (trial == null || !trial.ok || trial.username.isBlank()) {
                        loading = false
                        error = trial?.message?.takeIf { it.isNotBlank() }
                            ?: "Could not start the trial. Please try again."
                        return@launch
                    }
                    // 2) Log in, retrying while the portal doesn't accept the new line yet;
                    //    a refusal with a known account issue stops at once.
                    var success = false
                    var issue: AccountIssue? = null
                    var attempts = 0
                    // At most 6 login calls are made. Each ordinary failure waits 1500 ms before
                    // the next, so six failures in a row add about 9 seconds of delay (6 × 1.5 s)
                    // before the loop gives up.
                    while (!success && attempts < 6) {
                        val result = ServiceLocator.xtream.login(trial.portal, trial.username, trial.password)
                        success = result.isSuccess
                        // Only a LineRefused failure carries an account issue; any other
                        // exception, or a success, leaves issue null.
                        issue = (result.exceptionOrNull() as? LineRefused)?.issue
                        // A known issue ends the loop at once, skipping the delay and the
                        // remaining attempts.
                        if (issue != null) break
                        if (!success) {
                            attempts++
                            delay(1500)
                        }
                    }
                    // loading is cleared before either branch, so the button becomes usable again
                    // whenever the screen stays visible.
                    loading = false
                    if (success) {
                        onStarted()
                    } else {
                        // Each known issue maps to its resolved account message; any other value,
                        // including null when the attempts ran out without a refusal, asks the
                        // user to tap again.
                        error = when (issue) {
                            AccountIssue.EXPIRED -> accountExpired
                            AccountIssue.BANNED -> accountBanned
                            AccountIssue.DISABLED -> accountDisabled
                            else -> "Almost ready. Please tap START again in a moment."
                        }
                    }
                }
            }

            Button(
                onClick = { startTrial() },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = Color.White),
            ) {
                // The spinner covers both the trial request and the whole login retry loop, since
                // loading stays true across both.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("START FREE TRIAL", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }

            if (telegram.isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        runCatching {
                            // Hands the link to whatever app handles it. FLAG_ACTIVITY_NEW_TASK
                            // lets startActivity work from a non-Activity context, and runCatching
                            // drops any failure, such as no handler being installed, so the tap
                            // then does nothing.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(telegram)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp).padding(top = 12.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Open Telegram") }
            }

            Spacer(Modifier.height(16.dp))
            // This link sits outside the loading gate, so onLogin stays reachable even while a
            // trial attempt is running.
            Text(
                text = "I already have a login",
                color = XMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocusBorder(8)
                    .clickable { onLogin() }
                    .padding(8.dp),
            )
        }
    }
}
