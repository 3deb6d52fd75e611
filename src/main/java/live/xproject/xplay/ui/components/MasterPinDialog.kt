/*
 * Prompts for the four-digit Master PIN, sets a new one, and draws the lock placeholder and
 * padlock icon used for parental locks. LockPromptHost reads the pending ParentalLock request and
 * the profile PIN settings, then shows either MasterPinDialog or NoPinDialog. Both dialogs settle
 * the request through ParentalLock.grant() or cancel(). MasterPinDialog counts failures and sets a
 * lockout deadline in PinThrottle, which is kept outside its remembered state, so a new dialog
 * instance does not reset them. SetPinDialog asks for a PIN twice and gives it to onSave only when
 * both entries match.
 */
package live.xproject.xplay.ui.components

import android.os.SystemClock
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Asks for the 4-digit Master PIN. [verify] checks the entered value. Five
 * wrong attempts in a row block input for 30 seconds.
 */
@Composable
fun MasterPinDialog(
    title: String,
    confirmLabel: String,
    verify: (String) -> Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    message: String? = null
) {
    // Never holds more than four digits, because onValueChange filters and truncates every edit; a
    // failed verify clears it.
    var input by remember { mutableStateOf("") }
    // Turns on the wrong-PIN text after a failed submit and turns it off with the next accepted
    // keystroke.
    var error by remember { mutableStateOf(false) }
    // Current time; ticks every half second while a lockout runs.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The lockout check comes first, so the confirm button or Done during a lockout neither
    // verifies nor counts a failure. An empty field is ignored rather than counted. An entry
    // shorter than four digits, sent by the button or Done, is still passed to verify and counts
    // as a wrong attempt if rejected.
    fun submit() {
        if (SystemClock.elapsedRealtime() < PinThrottle.until) return
        if (input.isEmpty()) return
        if (verify(input)) {
            // Resetting on success means failures from earlier prompts do not carry into the next
            // lockout count.
            PinThrottle.wrong = 0
            onSuccess()
        } else {
            input = ""
            error = true
            // Example: the fifth failure in a row at elapsed time T sets until to T + 30000 ms.
            // The counter goes back to 0, so after the wait the user again has five attempts.
            PinThrottle.wrong++
            if (PinThrottle.wrong >= 5) {
                PinThrottle.wrong = 0
                PinThrottle.until = SystemClock.elapsedRealtime() + 30_000L
            }
        }
    }
    // Dismissing the dialog only calls onDismiss; the failure count and lockout deadline stay as
    // they are.
    Dialog(onDismissRequest = onDismiss) {
        // Restarts whenever a recomposition reads a new lockout end. Input and error are read in
        // this dialog's own composition, so a failed submit, which changes them, recomposes it here.
        // The loop ends once the deadline passes, so nothing ticks outside a lockout.
        LaunchedEffect(PinThrottle.until) {
            // Refreshes now every 500 ms so waitSec counts down on screen;
            // SystemClock.elapsedRealtime is unaffected by changes to the wall clock.
            while (true) {
                now = SystemClock.elapsedRealtime()
                if (now >= PinThrottle.until) break
                delay(500)
            }
        }
        // Rounds the remaining time up to whole seconds. For example, 29001 ms left gives (29001 +
        // 999) / 1000 = 30, and 1 ms gives 1. A past deadline gives zero or less, coerced to 0, so
        // the wait text disappears once the lockout ends.
        val waitSec = ((PinThrottle.until - now + 999) / 1000).coerceAtLeast(0L)
        val focus = remember { FocusRequester() }
        // Requests focus once per dialog, so the keyboard or a remote lands in the PIN field
        // without an extra move.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(XSurfaceElevated, RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() }
            )
            // Null and blank messages are both treated as absent, so no empty line or extra
            // spacing is drawn.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(message, color = XMuted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            // During a lockout every edit is dropped, so the field stays as the failed submit left
            // it, which is empty. Otherwise a paste such as "12a345" becomes "1234" and submits at
            // once.
            OutlinedTextField(
                value = input,
                onValueChange = { raw ->
                    if (SystemClock.elapsedRealtime() >= PinThrottle.until) {
                        input = raw.filter { it.isDigit() }.take(4)
                        error = false
                        // Auto-submit on the 4th digit: no extra "OK" press.
                        if (input.length == 4) submit()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                label = { Text(stringResource(R.string.enter_master_pin)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = XBlue,
                    focusedBorderColor = XBlue,
                    focusedLabelColor = XBlue
                )
            )
            // The lockout countdown takes priority over the wrong-PIN text, so only one red line
            // is ever shown.
            if (waitSec > 0) {
                Text(
                    stringResource(R.string.pin_wait, waitSec.toInt()),
                    color = Color(0xFFFF6B6B),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            } else if (error) {
                Text(
                    stringResource(R.string.wrong_pin),
                    color = Color(0xFFFF6B6B),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Goes through submit, so the button is subject to the same lockout and
                // empty-input rules as typing and Done.
                DialogButton(confirmLabel, XBlue, bold = true) { submit() }
                DialogButton(stringResource(R.string.cancel), Color(0x22FFFFFF)) { onDismiss() }
            }
        }
    }
}

/** Sets a new Master PIN, asking for it twice. */
@Composable
fun SetPinDialog(
    title: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    var input by remember { mutableStateOf("") }
    // The first entry while it is being repeated; null while typing it.
    var first by remember { mutableStateOf<String?>(null) }
    // Holds the string resource id of the error to show, or null when no error is shown.
    var mismatch by remember { mutableStateOf<Int?>(null) }
    // Fewer than four digits only shows the need-four message. The first full entry is stored and
    // the field is cleared for the repeat. A matching repeat calls onSave. Example: 1234 then 1243
    // clears both, returns to the first step and shows pin_mismatch. No attempt limit applies
    // here.
    fun next() {
        if (input.length < 4) {
            mismatch = R.string.pin_need_four
            return
        }
        if (first == null) {
            first = input
            input = ""
        } else if (first == input) {
            onSave(input)
        } else {
            first = null
            input = ""
            mismatch = R.string.pin_mismatch
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        // Derived from first on each composition; it switches the body text, field label and
        // button label between the two steps.
        val repeating = first != null
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(XSurfaceElevated, RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() }
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(if (repeating) R.string.pin_again_body else R.string.pin_set_body),
                color = XMuted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = input,
                onValueChange = { raw ->
                    input = raw.filter { it.isDigit() }.take(4)
                    mismatch = null
                    if (input.length == 4) next()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                label = {
                    Text(stringResource(if (repeating) R.string.confirm_pin else R.string.enter_new_pin))
                },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { next() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = XBlue,
                    focusedBorderColor = XBlue,
                    focusedLabelColor = XBlue
                )
            )
            // Each id in mismatch is resolved to text here, so the error follows the app's locale.
            mismatch?.let {
                Text(stringResource(it), color = Color(0xFFFF6B6B), fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reads "next" for the first entry and "save" for the repeat, matching what next()
                // will do on press.
                DialogButton(
                    stringResource(if (repeating) R.string.save else R.string.pin_next),
                    XBlue,
                    bold = true
                ) { next() }
                DialogButton(stringResource(R.string.cancel), Color(0x22FFFFFF)) { onDismiss() }
            }
        }
    }
}

/**
 * Shown when a locked category is being opened but no Master PIN is set:
 * the user can open it anyway or cancel.
 */
@Composable
private fun NoPinDialog(onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing by back or outside tap cancels, the same as the Cancel button.
    Dialog(onDismissRequest = onDismiss) {
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(XSurfaceElevated, RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text(
                stringResource(R.string.chmenu_locked),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() }
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.lock_no_pin_body),
                color = XMuted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Focus goes to the open-anyway button, because this dialog has no text field to
                // focus.
                DialogButton(
                    stringResource(R.string.lock_open_anyway),
                    XBlue,
                    bold = true,
                    modifier = Modifier.focusRequester(focus)
                ) { onOpen() }
                DialogButton(stringResource(R.string.cancel), Color(0x22FFFFFF)) { onDismiss() }
            }
        }
    }
}

/**
 * Shows the prompt for a pending [ParentalLock] request: the Master PIN unlock
 * when the PIN is enabled and set, otherwise [NoPinDialog]. Shows nothing while
 * no request is pending or the PIN settings have not been loaded yet.
 */
@Composable
fun LockPromptHost() {
    // The settings object supplies two flows, read separately: whether the PIN is enabled, and the
    // stored PIN.
    val profiles = ServiceLocator.profiles
    // The null initial value means "not yet emitted", so it is not confused with a real false or
    // empty PIN before the settings load.
    val enabledFlow by profiles.masterPinEnabled.collectAsStateWithLifecycle(initialValue = null)
    val pinFlow by profiles.masterPin.collectAsStateWithLifecycle(initialValue = null)

    // Drop a pending prompt when this host leaves the composition.
    DisposableEffect(Unit) { onDispose { ParentalLock.cancel() } }

    // Each early return leaves nothing in the composition. Because the DisposableEffect sits above
    // the returns, it stays in place while no prompt is shown.
    val target = ParentalLock.pending ?: return
    val enabled = enabledFlow ?: return          // PIN flows not emitted yet
    val pin = pinFlow ?: return

    // Fresh dialog state for each request.
    key(target) {
        // The PIN dialog needs both conditions. A stored PIN with the flag off, or the flag on
        // with a blank PIN, falls through to NoPinDialog, where the user can open without a PIN.
        if (enabled && pin.isNotBlank()) {
            // verify is an exact string comparison with the stored PIN. Success grants the pending
            // request and dismissal cancels it, so the request is settled either way.
            MasterPinDialog(
                title = stringResource(R.string.chmenu_locked),
                confirmLabel = stringResource(R.string.lock_unlock),
                verify = { it == pin },
                onDismiss = { ParentalLock.cancel() },
                onSuccess = { ParentalLock.grant() },
                message = stringResource(R.string.lock_prompt_body)
            )
        } else {
            NoPinDialog(
                onOpen = { ParentalLock.grant() },
                onDismiss = { ParentalLock.cancel() }
            )
        }
    }
}

/** A themed, focus-visible text button used by the PIN dialogs. */
@Composable
private fun DialogButton(
    text: String,
    container: Color,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The background is drawn beneath the focus border, and clickable comes before padding, so the
    // whole padded area reacts to taps and focus.
    Box(
        modifier = modifier
            .background(container, RoundedCornerShape(10.dp))
            .tvFocusBorder(10)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp)
    ) {
        Text(
            text,
            color = Color.White,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * Shown in place of a locked category's content, with a button to unlock it.
 */
@Composable
fun LockedPlaceholder(onUnlock: () -> Unit, modifier: Modifier = Modifier) {
    // Fills the space given by the caller and centers its content both ways.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative: the text below already says the category is locked.
        Icon(
            Icons.Rounded.Lock,
            contentDescription = null,
            tint = XMuted,
            modifier = Modifier.size(36.dp)
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.lock_category_body),
            color = XMuted,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(14.dp))
        // Only reports the press through onUnlock; no PIN is checked here.
        DialogButton(stringResource(R.string.lock_unlock), XBlue, bold = true) { onUnlock() }
    }
}

/**
 * Padlock icon: open when [open], closed otherwise.
 *
 * [showLabel] = false leaves the icon without a content description.
 */
@Composable
fun LockMark(open: Boolean, tint: Color, size: Dp, showLabel: Boolean = true) {
    // With showLabel false the icon has no content description and is skipped by accessibility
    // services. Otherwise the description names the lock state shown by the icon.
    Icon(
        imageVector = if (open) Icons.Rounded.LockOpen else Icons.Rounded.Lock,
        contentDescription = if (!showLabel) null else stringResource(
            if (open) R.string.lock_open_now else R.string.chmenu_locked
        ),
        tint = tint,
        modifier = Modifier.size(size)
    )
}
