package live.xproject.xplay.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.openSupportLink
import live.xproject.xplay.ui.components.supportLabel
import live.xproject.xplay.ui.components.supportLink
import live.xproject.xplay.ui.components.SupportDialog
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBlue as xBlue
import live.xproject.xplay.ui.theme.XMuted as xMuted
import live.xproject.xplay.ui.theme.XSurface as xSurface

// This part of the settings file holds the support row: a tappable card that
// opens the support link, or a dialog on TV or when the link can't be opened,
// and shows a label beside an icon.

@Composable
private fun SupportRow() {
    // The whole row is left out when no usable support link is available.
    val url = supportLink(BrandState.supportUrl) ?: return
    val ctx = LocalContext.current
    val tv = isTv()
    var showQr by remember { mutableStateOf(false) }

    // After the QR popup closes on TV, return D-pad focus to this row.
    val supportFr = remember { FocusRequester() }
    var refocusSupport by remember { mutableStateOf(false) }
    // Keyed on the flag, so this runs each time it turns true; setting it back to false lets a
    // later dialog close trigger it again.
    LaunchedEffect(refocusSupport) {
        if (!refocusSupport) return@LaunchedEffect
        // requestFocus can throw if the requester is not attached to a node yet, so a failure is
        // ignored.
        runCatching { supportFr.requestFocus() }
        refocusSupport = false
    }

    // The outer vertical padding sits outside the background as spacing between cards, while the
    // inner 16dp padding sits inside the card fill.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).background(xSurface, RoundedCornerShape(12.dp))
            .tvFocusBorder(12).focusRequester(supportFr).clickable {
                // TV always gets the dialog; elsewhere it appears only when the link could not be
                // opened.
                if (tv) showQr = true
                else if (!openSupportLink(ctx, url)) showQr = true
            }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.SupportAgent, null, modifier = Modifier.size(20.dp), tint = xBlue)
        Spacer(Modifier.width(10.dp))
        // The weight lets the text take the remaining width, so the trailing icon stays at the end
        // and a long label ellipsizes.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text("Support", color = xMuted, fontSize = 13.sp)
            Text(
                supportLabel(url), color = xMuted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // On TV the row opens the support dialog instead of the link.
        Icon(if (tv) Icons.Rounded.QrCode2 else Icons.Rounded.OpenInNew, null, modifier = Modifier.size(20.dp), tint = xMuted)
    }
    if (showQr) SupportDialog(url) {
        val hadQr = showQr
        showQr = false
        // Focus is restored only on TV, where the D-pad needs it.
        if (hadQr && tv) refocusSupport = true
    }
}
