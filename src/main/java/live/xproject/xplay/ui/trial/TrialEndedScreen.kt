/*
 * Renders the expired-account screen: it fetches a subscribe link once, shows the current username
 * as a copyable code, and lets the user re-check expiry. Four remembered states drive it.
 * subscribeUrl is filled by the one-time config fetch and shows or hides the subscribe button.
 * checking and stillExpired are set by the re-check button's click and then updated by
 * checkAccountExpiry. That function clears checking and then either calls onActivated or sets
 * stillExpired.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Shown when the account has expired.
 *
 * The user subscribes via the configured Telegram/subscribe link and sends us the username
 * shown here as their code. "I have subscribed" re-checks the account's expiry and calls
 * [onActivated] once it is active again.
 */
@Composable
fun TrialEndedScreen(onActivated: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // This scope belongs to the composition, so a re-check still running is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read again on every recomposition; the same value is shown and copied to the clipboard.
    val username = ServiceLocator.xtream.currentUsername

    // Where to go to subscribe — pulled from the app config.
    val subscribeUrl = remember { mutableStateOf("") }
    // True from the click until checkAccountExpiry clears it; while true the re-check button is
    // disabled and shows a spinner instead of its label.
    val checking = remember { mutableStateOf(false) }
    // Reset on every click, so the warning reflects only the most recent check.
    val stillExpired = remember { mutableStateOf(false) }
    // Nothing sets this back to false, so once the code is copied the hint stays visible.
    val copied = remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure, such as a network error, becomes null; subscribeUrl then stays blank and
        // the subscribe button never appears.
        val info = runCatching {
            NetworkModule.configApi.trialInfo("https://config.example/api/trialinfo.php")
        }.getOrNull()
        if (info != null) {
            // ifBlank falls back to the telegram field when subscribe is empty or whitespace; if
            // both are blank the button stays hidden.
            subscribeUrl.value = info.subscribe.ifBlank { info.telegram }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF10203F), XBg))),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column at 440dp, and fillMaxWidth fills up to that cap, so the layout
        // stays narrow on wide screens.
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            XPlayLogo(size = 64.dp, fontSize = 34.sp)

            Text(
                "Your free trial has ended",
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 22.dp),
            )
            Text(
                "To keep watching, send us the code below on Telegram and we will activate your " +
                    "subscription. Your app then works again with no new details.",
                color = XMuted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 22.dp),
            )

            // The code.
            Text("YOUR CODE", color = XBlueBright, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            // Background and clickable come before the inner padding, so the whole padded row is
            // both tinted and tappable.
            Row(
                Modifier.padding(top = 8.dp).fillMaxWidth()
                    .background(XSurfaceElevated, RoundedCornerShape(12.dp))
                    .tvFocusBorder(12)
                    .clickable { clipboard.setText(AnnotatedString(username)); copied.value = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(username, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Icon(
                    Icons.Rounded.ContentCopy, contentDescription = "Copy",
                    tint = XBlueBright, modifier = Modifier.height(20.dp),
                )
            }
            // Animates the hint in when the copied flag flips to true.
            AnimatedVisibility(visible = copied.value) {
                Text("Copied — paste it in the message", color = XBlueBright, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }

            Spacer(Modifier.height(22.dp))

            // Subscribe button — hand off to the configured link (Telegram).
            val shape = RoundedCornerShape(14.dp)
            // Hides the button while the link is unknown or blank.
            if (subscribeUrl.value.isNotBlank()) {
                Button(
                    onClick = {
                        runCatching {
                            // runCatching drops any exception startActivity throws, for example
                            // when no installed app can open the link, so a tap then does nothing.
                            // FLAG_ACTIVITY_NEW_TASK lets the launch work even if the context is
                            // not an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(subscribeUrl.value))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = Color.White),
                    content = {
                        Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = null, modifier = Modifier.height(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Subscribe on Telegram", fontWeight = FontWeight.Bold)
                    },
                )
            }

            // "I've subscribed" — re-check expiry.
            OutlinedButton(
                onClick = {
                    checking.value = true
                    stillExpired.value = false
                    scope.launch {
                        // The account counts as active when the info fetch succeeds and expDate is
                        // missing, not a number, or later than now in epoch seconds. For example,
                        // expDate "1000" with now at 2000 gives expired and shows the warning. A
                        // failed fetch also shows the warning.
                        checkAccountExpiry(onActivated, checking, stillExpired)
                    }
                },
                enabled = !checking.value,
                modifier = Modifier.fillMaxWidth().height(50.dp).padding(top = 12.dp),
                shape = shape,
            ) {
                // Replaces the label while checking is true, so the button does not jump in size.
                if (checking.value) {
                    CircularProgressIndicator(Modifier.height(20.dp), color = XBlueBright, strokeWidth = 2.dp)
                } else {
                    Text("I have subscribed", color = XBlueBright, fontWeight = FontWeight.SemiBold)
                }
            }
            // Appears only after a check finds the account inactive and disappears when the next
            // check starts.
            AnimatedVisibility(visible = stillExpired.value) {
                Text(
                    "Still not active — check the code and try again in a moment.",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
