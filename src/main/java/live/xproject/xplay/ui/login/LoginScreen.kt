/*
 * Draws the sign-in screen and passes the form's input and button actions to LoginViewModel, whose
 * state flow drives everything shown. model.selfProvision picks one of two layouts: a server,
 * port, username and password form, or a tabbed choice between password and code sign-in with an
 * extra phone-pairing entry on TV. The single submit button calls loginSelf, loginWithCode or
 * login to match that layout, and navigation happens only through onLoggedIn once state.success
 * becomes true. Two dialogs sit on top: a digit pad for code entry on TV, opened by a local flag,
 * and a pairing dialog shown while state.pairCode is non-null. The private helpers give the tabs,
 * text fields and system links one shared look.
 */
package live.xproject.xplay.ui.login

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import live.xproject.xplay.R
import live.xproject.xplay.core.Launcher
import live.xproject.xplay.core.Pairing
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated
import androidx.compose.ui.res.stringResource

/**
 * The opt-in is needed for FlowRow. onOpenApps defaults to a no-op, so the Apps link does nothing
 * unless a caller supplies it. The default model comes from viewModel(), so it is shared with any
 * other caller that uses the same ViewModelStoreOwner.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onOpenApps: () -> Unit = {},
    model: LoginViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and every read of state below
    // recomposes when the flow emits.
    val state by model.state.collectAsStateWithLifecycle()
    // One flag serves both password fields, so the visibility choice carries over when the user
    // switches tabs. It uses remember rather than rememberSaveable, so it resets to hidden when
    // the activity is recreated.
    val showPass = remember { mutableStateOf(false) }
    // Kept in the composable rather than in the view model, so an open code pad closes on
    // recreation while the typed code stays in the model.
    var showCodeDialog by remember { mutableStateOf(false) }
    // Read from the model directly rather than from state. It selects the form layout, the submit
    // call and whether any pairing entry appears.
    val self = model.selfProvision

    // The effect restarts only when success changes value, so onLoggedIn runs once per
    // false-to-true change. It runs again if this screen re-enters composition while success is
    // still true.
    LaunchedEffect(state.success) {
        if (state.success) onLoggedIn()
    }

    // The gradient is the fallback backdrop. With no brand image it is all that shows behind the
    // centered column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0E1526), XBg)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // white-label background image with a dark scrim over it
        BrandState.loginBgUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Drawn after the image inside the same Box, so it layers on top and keeps the form
            // readable over any picture.
            Box(Modifier.fillMaxSize().background(Color(0xD9060911)))
        }

        // widthIn caps the width before fillMaxWidth, so the column fills narrow screens but stops
        // at 440dp on wide ones. For example, it stays 440dp on a 960dp-wide TV. Padding comes
        // after verticalScroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // brand logo (host logo or XPlay wordmark)
            val logo = BrandState.logoUrl
            // A brand logo URL replaces the built-in wordmark. Only its height is fixed, so the
            // width follows the image's aspect ratio.
            if (logo != null) {
                AsyncImage(logo, "Logo", modifier = Modifier.height(84.dp))
            } else {
                XPlayLogo(size = 72.dp, fontSize = 38.sp)
            }
            Text(
                stringResource(R.string.login_title),
                modifier = Modifier.padding(top = 18.dp),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // A brand tagline wins over both built-in subtitles. Only without one does self choose
            // between the self-service and the normal subtitle.
            Text(
                BrandState.tagline ?: stringResource(if (self) R.string.login_self_subtitle else R.string.login_subtitle),
                modifier = Modifier.padding(top = 6.dp, bottom = 22.dp),
                color = XMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            // Self-service mode shows no tabs and no phone pairing, only the four subscription
            // fields.
            if (self) {
                // ── Self-service: host, port, username and password of the subscription.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the server field whatever width is left after the 108dp
                    // port field and the 10dp spacer.
                    OutlinedTextField(
                        value = state.host, onValueChange = model::onHost,
                        label = { Text("Server") },
                        leadingIcon = { Icon(Icons.Rounded.Dns, null, tint = XMuted) },
                        modifier = Modifier.weight(1f), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                        shape = RoundedCornerShape(14.dp), colors = fieldColors()
                    )
                    Spacer(Modifier.width(10.dp))
                    // KeyboardType.Number only chooses the soft keyboard and does not filter text.
                    // Any check on the port belongs to onPort.
                    OutlinedTextField(
                        value = state.port, onValueChange = model::onPort,
                        label = { Text("Port") },
                        modifier = Modifier.width(108.dp), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        shape = RoundedCornerShape(14.dp), colors = fieldColors()
                    )
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = state.username, onValueChange = model::onUsername,
                    label = { Text("Username") },
                    leadingIcon = { Icon(Icons.Rounded.Person, null, tint = XMuted) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = RoundedCornerShape(14.dp), colors = fieldColors()
                )
                Spacer(Modifier.height(12.dp))
                // The eye icon flips the shared showPass flag, and the same flag switches the
                // transformation and the icon.
                OutlinedTextField(
                    value = state.password, onValueChange = model::onPassword,
                    label = { Text("Password") },
                    leadingIcon = { Icon(Icons.Rounded.Lock, null, tint = XMuted) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                    trailingIcon = {
                        IconButton(onClick = { showPass.value = !showPass.value }) {
                            Icon(
                                if (showPass.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                null,
                                tint = XMuted
                            )
                        }
                    }
                )
            } else {
                // ── On TV, "Sign in with your phone" comes first (no typing: scan a QR code
                // and sign in on the phone); the typing options follow below.
                if (isTv() && !self) {
                    // Created once per composition of this branch and focused when the branch
                    // first appears, so a remote's OK key lands on pairing first. runCatching
                    // swallows the exception requestFocus throws if the requester is not yet
                    // attached.
                    val heroFocus = remember { FocusRequester() }
                    LaunchedEffect(Unit) { runCatching { heroFocus.requestFocus() } }
                    // clip comes before background so the fill is rounded. The clickable is
                    // disabled while a login is loading, which blocks starting pairing
                    // mid-request.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(XBlue)
                            .tvFocusBorder(14)
                            .focusRequester(heroFocus)
                            .clickable(enabled = !state.loading) { model.startPairing() }
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "Sign in with your phone",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        "No typing: scan a code with your phone and it signs this TV in.",
                        modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
                        color = XMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Segmented control to pick the sign-in mode.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).padding(4.dp)
                ) {
                    // Exactly one tab is selected at a time, since both tabs derive their state
                    // from the single useCode flag. Each tap only calls setUseCode.
                    ModeTab(stringResource(R.string.login_tab_password), !state.useCode, Modifier.weight(1f)) { model.setUseCode(false) }
                    ModeTab(stringResource(R.string.login_tab_code), state.useCode, Modifier.weight(1f)) { model.setUseCode(true) }
                }
                // The fields below change with useCode, and the submit button later reads the same
                // flag to pick loginWithCode or login.
                Spacer(Modifier.height(16.dp))

                // form fields (mode-specific)
                if (state.useCode) {
                    // On TV the code is never typed into a text field. The box opens the digit-pad
                    // dialog, which writes through model.onCode.
                    if (isTv()) {
                        // On TV a focusable box opens the code dialog instead of the on-screen keyboard.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(58.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(XSurface)
                                .tvFocusBorder(14)
                                .clickable { showCodeDialog = true },
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Row(
                                Modifier.padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Rounded.Pin, null, tint = XBlue)
                                Spacer(Modifier.width(10.dp))
                                // Shows the field label as a muted placeholder while the code is
                                // blank, and the entered digits in white once there is any.
                                Text(
                                    text = state.code.ifBlank { stringResource(R.string.code_field) },
                                    color = if (state.code.isBlank()) XMuted else Color.White,
                                    fontSize = 17.sp
                                )
                            }
                        }
                    } else {
                        // The NumberPassword keyboard is used without a visual transformation, so
                        // the digits stay readable on screen.
                        OutlinedTextField(
                            value = state.code, onValueChange = model::onCode,
                            label = { Text(stringResource(R.string.code_field)) },
                            leadingIcon = { Icon(Icons.Rounded.Pin, null, tint = XMuted) },
                            modifier = Modifier.fillMaxWidth(), singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                            shape = RoundedCornerShape(14.dp), colors = fieldColors()
                        )
                    }
                } else {
                    // Xtream username + password.
                    OutlinedTextField(
                        value = state.username, onValueChange = model::onUsername,
                        label = { Text("Username") },
                        leadingIcon = { Icon(Icons.Rounded.Person, null, tint = XMuted) },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        shape = RoundedCornerShape(14.dp), colors = fieldColors()
                    )
                    Spacer(Modifier.height(12.dp))
                    // Same masked field and toggle as in self-service mode. Both share showPass
                    // and the model's password value.
                    OutlinedTextField(
                        value = state.password, onValueChange = model::onPassword,
                        label = { Text("Password") },
                        leadingIcon = { Icon(Icons.Rounded.Lock, null, tint = XMuted) },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                        trailingIcon = {
                            IconButton(onClick = { showPass.value = !showPass.value }) {
                                Icon(
                                    if (showPass.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                    null,
                                    tint = XMuted
                                )
                            }
                        }
                    )
                }
            }

            // error message
            AnimatedVisibility(state.error != null) {
                // AnimatedVisibility keeps this content composed during the exit animation after
                // error turns null, so orEmpty avoids passing null while it fades out.
                Text(
                    state.error.orEmpty(),
                    modifier = Modifier.padding(top = 12.dp),
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            // self is checked first, so in self-service mode a leftover useCode value never routes
            // to loginWithCode. The button is disabled while either a login or the config is
            // loading.
            Button(
                onClick = {
                    when {
                        self -> model.loginSelf()
                        state.useCode -> model.loginWithCode()
                        else -> model.login()
                    }
                },
                enabled = !state.loading && !state.configLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .padding(top = 22.dp)
                    .tvFocusBorder(14),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = Color.White)
            ) {
                // The spinner replaces the label while loading. The button is already disabled
                // then, so it cannot be tapped twice.
                if (state.loading) {
                    CircularProgressIndicator(Modifier.height(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.login_button), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }
            // Only the password tab outside self-service shows this secondary pairing link. On TV
            // it appears together with the larger pairing box above.
            if (!self && !state.useCode) {
                TextButton(
                    onClick = { model.startPairing() },
                    enabled = !state.loading,
                    modifier = Modifier.padding(top = 6.dp).tvFocusBorder(10)
                ) { Text("Sign in with your phone", color = XMuted, fontSize = 12.sp) }
            }
            // Shown in addition to the disabled button, so the user sees why submitting is blocked
            // while the config loads.
            if (state.configLoading) {
                Text(stringResource(R.string.login_connecting), modifier = Modifier.padding(top = 14.dp), color = XMuted, fontSize = 12.sp)
            }

            // system links: Wi-Fi, device settings and apps
            val ctx = LocalContext.current
            // FlowRow wraps the three links onto more lines when the 440dp-or-narrower column
            // cannot fit them side by side.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Passes the standard Android Settings action for Wi-Fi to Launcher.openSystem
                // together with the current context.
                SystemLink(Icons.Rounded.Wifi, stringResource(R.string.sys_wifi)) {
                    Launcher.openSystem(ctx, android.provider.Settings.ACTION_WIFI_SETTINGS)
                }
                // Same path as the Wi-Fi link, with the general settings action.
                SystemLink(Icons.Rounded.Settings, stringResource(R.string.system_settings)) {
                    Launcher.openSystem(ctx, android.provider.Settings.ACTION_SETTINGS)
                }
                // The caller's onOpenApps is passed straight through, so with the default it does
                // nothing.
                SystemLink(Icons.Rounded.Apps, stringResource(R.string.apps_title), onOpenApps)
            }
        }
    }

    // code entry dialog (TV)
    if (showCodeDialog) {
        // focus the dialog content when it opens
        val padFocus = remember { FocusRequester() }
        // This effect lives inside the if block, so it leaves composition when the dialog closes
        // and runs again on each reopening. Each time it moves focus to the first digit.
        LaunchedEffect(Unit) { runCatching { padFocus.requestFocus() } }
        // Dismissing only clears the flag. The code entered so far stays in the model.
        Dialog(onDismissRequest = { showCodeDialog = false }) {
            Column(
                modifier = Modifier
                    .background(XSurface, RoundedCornerShape(18.dp))
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Mirrors the TV code box: a muted label while blank, otherwise the digits typed
                // so far.
                Text(
                    state.code.ifBlank { stringResource(R.string.code_field) },
                    color = if (state.code.isBlank()) XMuted else Color.White,
                    fontSize = 20.sp
                )
                Spacer(Modifier.height(14.dp))
                // The fixed 240dp width makes the ten buttons wrap into rows. Index 0 is the digit
                // 1, which receives the initial focus.
                FlowRow(Modifier.width(240.dp), horizontalArrangement = Arrangement.Center) {
                    "1234567890".forEachIndexed { index, digit ->
                        TextButton(
                            onClick = { model.onCode(state.code + digit) },
                            modifier = (if (index == 0) Modifier.focusRequester(padFocus) else Modifier).tvFocusBorder(10)
                        ) { Text(digit.toString(), color = Color.White, fontSize = 18.sp) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row {
                    // state is a delegated property, so each click reads the current code at that
                    // moment. dropLast(1) on an empty string returns an empty string, so Delete on
                    // a blank code is harmless. Typing works the same way: with code "12",
                    // pressing 3 sends "123" to onCode, and this pad sets no length limit.
                    TextButton(
                        onClick = { model.onCode(state.code.dropLast(1)) },
                        modifier = Modifier.tvFocusBorder(10)
                    ) { Text("Delete", color = XMuted) }
                    // Done only closes the pad. Signing in still needs the main button.
                    TextButton(
                        onClick = { showCodeDialog = false },
                        modifier = Modifier.tvFocusBorder(10)
                    ) { Text("Done", color = XBlueBright) }
                }
            }
        }
    }

    // phone pairing: QR code and pairing code while waiting for the phone
    state.pairCode?.let { code ->
        Dialog(onDismissRequest = { model.cancelPairing() }) {
            // The whole dialog is built from pairCode, so it closes as soon as the model clears
            // that value, whether on success or after cancelPairing.
            Column(
                modifier = Modifier
                    .background(Color(0xFF121826), RoundedCornerShape(18.dp))
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Sign in with your phone",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // substringAfter("://") removes the scheme, so the hint shows only the host and
                // path for typing by hand.
                Text(
                    "Scan the code, or open " + "https://pair.example".substringAfter("://") + "/pair",
                    color = XMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                // The pairing URL is sent as a query parameter to a remote QR renderer. Uri.encode
                // escapes its reserved characters so the full URL arrives as one parameter value.
                // The white background and padding give the code a quiet margin.
                AsyncImage(
                    model = "https://pair.example/api/qr.php?d=" + Uri.encode(Pairing.pairUrl(code)),
                    contentDescription = "QR code",
                    modifier = Modifier
                        .size(200.dp)
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .padding(8.dp)
                )
                Spacer(Modifier.height(14.dp))
                // Shows the raw code for typing by hand when scanning is not possible.
                Text(
                    "Code: $code",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An indeterminate spinner with no timeout here. The dialog waits until the
                    // model clears pairCode.
                    CircularProgressIndicator(Modifier.size(16.dp), color = XBlue, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Waiting for your phone...", color = XMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Does the same as dismissing the dialog, so both ways out end pairing through the
                // model.
                TextButton(onClick = { model.cancelPairing() }) {
                    Text("Cancel", color = XMuted)
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first, so the weight passed in shares the row evenly. The selected
 * tab gets the filled background and a semibold label, and the other tab stays transparent and
 * muted.
 */
@Composable
private fun ModeTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .tvFocusBorder(9)
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) XBlue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) Color.White else XMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * This must be composable because OutlinedTextFieldDefaults.colors is. Disabled colors match the
 * unfocused ones, so a disabled field does not look different. Focus is shown by the elevated
 * container, the bright border and the bright label.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Color.White,
    focusedContainerColor = XSurfaceElevated,
    unfocusedContainerColor = XSurface,
    disabledContainerColor = XSurface,
    cursorColor = XBlueBright,
    focusedBorderColor = XBlueBright,
    unfocusedBorderColor = Color(0xFF283349),
    disabledBorderColor = Color(0xFF283349),
    focusedLabelColor = XBlueBright,
    unfocusedLabelColor = XMuted
)

/**
 * A compact text button with an icon and label, all muted. The click goes straight to onClick, and
 * the icon is decorative, with no content description.
 */
@Composable
private fun SystemLink(icon: ImageVector, label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.tvFocusBorder(10)) {
        Icon(icon, null, modifier = Modifier.height(16.dp), tint = XMuted)
        Spacer(Modifier.width(6.dp))
        Text(label, color = XMuted, fontSize = 12.sp)
    }
}
