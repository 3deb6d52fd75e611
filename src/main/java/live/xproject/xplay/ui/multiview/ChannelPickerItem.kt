/*
 * Draws one row of the channel picker list: the stream's icon, its name on a single line, and a
 * trailing marker that is either a lock icon or an add icon. Tapping the row calls onPick with
 * this stream through a ChannelPickerPickAction. That action is remembered per onPick and stream,
 * so the click handler is rebuilt only when one of them changes. The caller supplies the isLocked
 * and isLockOpen predicates, and they decide which trailing marker shows.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

@Composable
internal fun LazyItemScope.ChannelPickerItem(
    stream: LiveStream,
    onPick: (LiveStream) -> Unit,
    isLocked: (LiveStream) -> Boolean,
    isLockOpen: (LiveStream) -> Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(XSurface)
            .tvFocusBorder(10)
            .clickable(
                onClick =
                    remember(
                        onPick,
                        stream,
                    ) {
                        // Keying the remember on both onPick and stream means a row reused for
                        // another stream gets a new action, instead of picking the earlier stream.
                        ChannelPickerPickAction(
                            onPick,
                            stream,
                        )
                    }
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        PosterImage(
            stream.streamIcon,
            Modifier.size(38.dp),
            6,
            ContentScale.Fit,
            true
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name whatever width the icon and trailing marker leave. A long name
        // therefore stays on one line and does not push the marker out of the row.
        Text(
            text = stream.name,
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // A locked stream shows only the lock icon and no add icon; isLockOpen is asked only when
        // isLocked returns false.
        if (isLocked(stream)) {
            Icon(
                Icons.Rounded.Lock,
                contentDescription = stringResource(R.string.chmenu_locked),
                tint = XMuted,
                modifier = Modifier.size(20.dp),
            )
        } else {
            // For an unlocked stream whose lock is open, a 16 dp LockMark and a 6 dp gap come
            // before the add icon.
            if (isLockOpen(stream)) {
                LockMark(true, XMuted, 16.dp)
                Spacer(Modifier.width(6.dp))
            }
            // The add icon has a null content description, so accessibility services announce only
            // the row's text for it.
            Icon(Icons.Rounded.Add, null, tint = XBlue, modifier = Modifier.size(22.dp))
        }
    }
}
