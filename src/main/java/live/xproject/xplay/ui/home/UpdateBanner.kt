/*
 * Checks the update source once the banner is composed. Only if the source returns a version that
 * UpdateManager.isNewer accepts does it draw a tinted banner with that version's name and an
 * "Update now" button. The result lives in remembered state, so the banner appears when the check
 * finishes, and a fresh entry into composition starts again from nothing. Pressing the button
 * launches downloadAndInstall in a coroutine scope tied to this composable.
 */
package live.xproject.xplay.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.UpdateManager
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue

/**
 * Shown when the update source names a newer version than this build; "Update now" downloads
 * and installs it. Nothing is shown while the source can't be read.
 */
@Composable
fun UpdateBanner() {
    // This context is passed on to downloadAndInstall when the button is pressed.
    val context = LocalContext.current
    // This scope is cancelled when the banner leaves composition, and a download launched in it is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // Null covers three cases: not yet checked, no answer from the source, and a version that is
    // not newer. All three draw nothing.
    var info by remember { mutableStateOf<UpdateManager.Info?>(null) }
    // Checked once each time the banner enters composition.
    LaunchedEffect(Unit) { info = UpdateManager.check()?.takeIf { UpdateManager.isNewer(it) } }
    // Returning here emits no layout at all, so the banner takes no space until an update is
    // known.
    val latest = info ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x332B6FF0))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the message.
        Icon(Icons.Rounded.SystemUpdate, contentDescription = null, modifier = Modifier.size(20.dp), tint = XBlue)
        Spacer(Modifier.width(10.dp))
        // The version name fills the update_available string, and weight(1f) gives the text the
        // width left by the icon and the button.
        Text(
            stringResource(R.string.update_available, latest.versionName), color = Color.White,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        // clip comes before background, so the button is drawn with rounded corners. The padding
        // comes after clickable, so the whole padded button is the tap target.
        Box(
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(XBlue)
                .tvFocusBorder(9)
                .clickable { scope.launch { UpdateManager.downloadAndInstall(context, latest) } }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.update_now), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
