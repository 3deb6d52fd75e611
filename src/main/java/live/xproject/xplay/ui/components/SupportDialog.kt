/*
 * Turns free-form support contact text into an openable URI, derives a short label from it, and
 * shows both in a Compose dialog with a QR image and an Open button. supportLink tries its cases
 * in order (phone, text with spaces, @handle, explicit scheme, e-mail, plain host), and
 * supportLabel expects that lowercase output. SupportDialog loads the QR file once per link into
 * two state values, shows one of three QR states, and opens the link with an ACTION_VIEW intent.
 * On TV, it moves focus to the Open button when the dialog appears.
 */
package live.xproject.xplay.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.SupportQr
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XOnSurface
import live.xproject.xplay.ui.theme.XSurface

/**
 * Support dialog: shows the QR image loaded via SupportQr and a button that
 * opens the link (supportLink() normalizes what the user typed), with a toast
 * when no app can handle it.
 */
private val SCHEME = Regex("^(?:[a-z][a-z0-9+.-]*://|(?:tg|mailto|tel|sms|skype|viber|whatsapp):)", RegexOption.IGNORE_CASE)
/**
 * Matches an optional leading plus followed only by digits, spaces, parentheses, slashes and
 * hyphens; any letter rejects it.
 */
private val PHONE = Regex("^\\+?[0-9 ()/-]+$")
/**
 * Neither part may contain @, whitespace, slash or colon, and the last dot must be followed by at
 * least two ASCII letters.
 */
private val EMAIL = Regex("^[^@\\s/:]+@[^@\\s/:]+\\.[A-Za-z]{2,}$")

/** Normalize what the user types into a link Intent(ACTION_VIEW) can open. */
fun supportLink(raw: String?): String? {
    // Null and all-whitespace input both end up empty and give null.
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    // This runs before the whitespace check because phone numbers may contain spaces, e.g. "+49 30
    // 123456" becomes "tel:+4930123456".
    phoneLink(s)?.let { return it }          // tel: / bare phone numbers must dial
    if (s.any(Char::isWhitespace)) return s   // not a single link → returned as-is
    // @someone → t.me/someone.
    if (s.startsWith("@") && s.length > 1 && s.drop(1).all { it.isLetterOrDigit() || it == '_' }) {
        return "https://t.me/" + s.drop(1)
    }
    SCHEME.find(s)?.let { m ->
        return m.value.lowercase() + s.substring(m.value.length)   // lower the scheme only
    }
    if (EMAIL.matches(s)) return "mailto:$s"
    return "https://$s"
}

/**
 * Strips a case-insensitive "tel:" prefix and keeps only the digits, so "tel: (030) 123-4567"
 * yields "tel:0301234567"; a digit count outside 6 to 17 returns null so the caller tries the
 * other cases.
 */
private fun phoneLink(text: String): String? {
    val s = if (text.startsWith("tel:", true)) text.substring(4).trim() else text
    if (!PHONE.matches(s)) return null
    val digits = s.filter { it in '0'..'9' }
    // The plus survives only if it is the first character after trimming.
    return if (digits.length in 6..17) "tel:${if (s.startsWith("+")) "+" else ""}$digits" else null
}

fun supportLabel(link: String): String = when {
    link.startsWith("tel:") || link.startsWith("mailto:") -> link.substringAfter(':')
    else -> link.substringAfter("://").trimEnd('/')
}

/**
 * Returns false when startActivity throws, such as when no app can handle the URI; the new-task
 * flag lets a non-Activity context start the activity.
 */
fun openSupportLink(context: Context, link: String): Boolean =
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW, Uri.parse(link),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.isSuccess

@Composable
fun SupportDialog(link: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isTv = isTv()
    val openRequester = remember { FocusRequester() }

    // Load the QR image file; null marks it as failed.
    var qrFile by remember(link) { mutableStateOf<File?>(null) }
    // Both states are keyed on link, so a new link resets them to the placeholder, and
    // LaunchedEffect(link) cancels the earlier load and starts a fresh one.
    var qrFailed by remember(link) { mutableStateOf(false) }
    LaunchedEffect(link) {
        val file = SupportQr.load(context, link)
        // Only one state is set, and a null result from SupportQr.load shows the failure text.
        if (file != null) qrFile = file else qrFailed = true
    }
    // Resolved during composition because stringResource cannot be called inside the click lambda.
    val noAppMessage = stringResource(R.string.support_no_app)

    Dialog(onDismissRequest = onDismiss) {
        // Runs once when the dialog content enters composition; requestFocus may throw before the
        // button is attached, so it tries up to 10 times at 50 ms apart and then stops without
        // reporting.
        LaunchedEffect(Unit) {
            // On TV, retry focusing the open button briefly until the request succeeds.
            if (isTv) repeat(10) {
                if (runCatching { openRequester.requestFocus() }.isSuccess) return@LaunchedEffect
                delay(50)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(XSurface, RoundedCornerShape(18.dp))
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            XPlayLogo(Modifier.widthIn(max = 240.dp), 44.dp, 22.sp)
            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.support_title), color = XOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.support_scan), color = XMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            // QR box: failure text, the image, or an empty placeholder of the same size.
            val boxMod = Modifier
                .size(180.dp)
                .background(Color.White, RoundedCornerShape(10.dp))
                .padding(8.dp)
            // Failure takes priority over the file, so AsyncImage's onError swaps the image for
            // the failure text.
            if (qrFailed) {
                Text(stringResource(R.string.support_qr_failed), color = XMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
            } else if (qrFile != null) {
                AsyncImage(
                    model = qrFile,
                    contentDescription = stringResource(R.string.support_qr),
                    modifier = boxMod,
                    onError = { qrFailed = true },
                    filterQuality = FilterQuality.None,   // sharp QR modules
                )
            } else {
                Box(boxMod)
            }
            Spacer(Modifier.height(14.dp))
            // Long links are cut to two lines with an ellipsis.
            Text(
                supportLabel(link), color = XOnSurface, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .background(XBlue, RoundedCornerShape(10.dp))
                        .focusRequester(openRequester)   // initial TV focus target
                        .tvFocusBorder(10)
                        .clickable {
                            // A false result means the intent could not be started, and only then
                            // is the toast shown.
                            if (!openSupportLink(context, link)) {
                                Toast.makeText(context, noAppMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                        .padding(horizontal = 22.dp, vertical = 11.dp),
                ) { Text(stringResource(R.string.support_open), color = Color.White, fontWeight = FontWeight.SemiBold) }
                // Close has no focus requester, so the initial TV focus always goes to Open.
                Box(
                    Modifier
                        .background(Color(0x22FFFFFF), RoundedCornerShape(10.dp))
                        .tvFocusBorder(10)
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 22.dp, vertical = 11.dp),
                ) { Text(stringResource(R.string.support_close), color = Color.White) }
            }
        }
    }
}
