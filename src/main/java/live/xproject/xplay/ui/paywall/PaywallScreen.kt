/*
 * Shows a full-screen unlock form that takes a code, sends it to the license repository, and then
 * either calls back to unlock or shows an error. Three remembered state values connect the pieces:
 * the code, the loading flag and the error message. The text field normalises what is typed, the
 * activate button starts the redeem call in a coroutine tied to this composition, and the result
 * feeds back into that state. A second button opens an external purchase page in the browser.
 */
package live.xproject.xplay.ui.paywall

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.LockClock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Paywall — redeems a code of up to 16 letters/digits through the
 * license repository.
 *
 * [onUnlocked] is invoked once the redeem result is ok and allowed.
 */
@Composable
fun PaywallScreen(onUnlocked: () -> Unit) {
    // The scope belongs to this composition, so a redeem still running when the screen leaves
    // composition is cancelled, and its state writes and the unlock callback never run.
    val scope = rememberCoroutineScope()
    // Captured here because the coroutine below is not composable and cannot call stringResource.
    // It resolves the fallback message through getString instead, and the same context starts the
    // browser activity.
    val context = androidx.compose.ui.platform.LocalContext.current
    // These values are kept with plain remember, so they survive recomposition but reset when the
    // activity is recreated.
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The outer box centres the column on any screen size and paints the vertical gradient behind
    // it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0E1526), XBg))),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxWidth combined with a 440dp cap makes the form span narrow screens but stay at
        // 440dp, centred, on wide ones.
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            XPlayLogo(size = 56.dp, fontSize = 30.sp)

            Box(
                Modifier
                    .padding(top = 26.dp)
                    .size(76.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0x222B6FF0)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.LockClock,
                    contentDescription = null,
                    tint = XBlueBright,
                    modifier = Modifier.size(38.dp),
                )
            }
            Text(
                stringResourceSafe(R.string.paywall_title),
                modifier = Modifier.padding(top = 20.dp),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResourceSafe(R.string.paywall_body),
                modifier = Modifier.padding(top = 8.dp),
                color = XMuted, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            // A fixed price string joined to a localised period suffix.
            Text(
                "€40 ${stringResourceSafe(R.string.paywall_month)}",
                modifier = Modifier.padding(top = 14.dp),
                color = XBlueBright, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )

            // Input is uppercased before filtering, so mixed-case codes match. For example, typing
            // "ab-12 c" stores "AB12C", and anything past 16 characters is dropped.
            // isLetterOrDigit also accepts non-ASCII letters and digits. Each edit clears the
            // previous error so a stale message is not left under new input.
            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(16)
                    error = null
                },
                modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
                label = { Text("Code") },
                leadingIcon = { Icon(Icons.Rounded.Key, contentDescription = null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = XSurfaceElevated,
                    unfocusedContainerColor = XSurface,
                    cursorColor = XBlueBright,
                    focusedBorderColor = XBlueBright,
                    unfocusedBorderColor = Color(0xFF283349),
                    focusedLabelColor = XBlueBright,
                    unfocusedLabelColor = XMuted,
                ),
            )

            // The error text falls back to an empty string because the content is still composed
            // while it animates out after the error is set back to null.
            AnimatedVisibility(visible = error != null) {
                Text(
                    error ?: "",
                    color = Color(0xFFFF6B6B), fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp),
                    textAlign = TextAlign.Center,
                )
            }

            // Setting loading before launching disables the button at once, which blocks a second
            // submit while a request is in flight. The blank check repeats the enabled condition.
            Button(
                onClick = {
                    if (code.isBlank()) { error = null; return@Button }
                    loading = true; error = null
                    scope.launch {
                        // Runs inside the coroutine, so the UI stays responsive while the code is
                        // checked.
                        val r = ServiceLocator.license.redeem(code)
                        // Cleared before the outcome is handled, so the button comes back after
                        // both success and failure.
                        loading = false
                        // Unlocking needs a non-null result with both ok and allowed set.
                        // Otherwise the result's message is shown if it is non-blank, else the
                        // localised invalid text. For example, a null result, or one with ok true,
                        // allowed false and an empty message, shows the invalid text.
                        if (r != null && r.ok && r.allowed) onUnlocked()
                        else error = r?.message?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.paywall_invalid)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(top = 18.dp),
                enabled = !loading && code.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = Color.White),
            ) {
                // While loading, a small spinner replaces the label inside the same button.
                if (loading) CircularProgressIndicator(Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(stringResourceSafe(R.string.paywall_activate), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }

            // runCatching swallows any exception from starting the activity, such as when no app
            // can handle the view intent, so the tap then simply does nothing.
            OutlinedButton(
                onClick = {
                    runCatching {
                        // NEW_TASK lets the intent start even when the context is not an activity.
                        context.startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://paywall-site.example/player.html"),
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp).padding(top = 12.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(stringResourceSafe(R.string.paywall_get)) }
            // The spacer separates the buttons from the trial note below them.
            Spacer(Modifier.height(14.dp))
            Text(
                stringResourceSafe(R.string.paywall_trial_note),
                color = XMuted, fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Delegates to stringResource, so it can only be called during composition. That is why the
 * coroutine above uses context.getString instead.
 */
@Composable
private fun stringResourceSafe(id: Int): String =
    androidx.compose.ui.res.stringResource(id)
