/*
 * Provides row contents for two buttons. Each lays out an icon, an 8dp spacer and a label from
 * left to right inside the RowScope that the button supplies. The play content is white and takes
 * its label from string resources. The trailer content uses the XBlue theme color and a fixed
 * English label.
 */
package live.xproject.xplay.ui.vod

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.ui.theme.XBlue

internal object VodDetailButtonContents {

    /**
     * The icon's contentDescription is null, so accessibility services skip it and the label
     * beside it carries the meaning.
     */
    internal var playButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        484147089,
        false,
        @Composable { it: RowScope ->
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = Color.White,
            )
            // A width-only Spacer gives a horizontal gap because RowScope places its children side
            // by side.
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.play),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Unlike the play content, the icon here is sized to 20dp instead of the Material default of
     * 24dp.
     */
    internal var trailerButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        969247345,
        false,
        @Composable { it: RowScope ->
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = XBlue,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            // A literal string is used here, so this label does not change with the device locale
            // the way the play label does.
            Text(
                text = "Watch trailer",
                color = XBlue,
                fontWeight = FontWeight.SemiBold,
            )
        }
    ) as (RowScope, Composer, Int) -> Unit
}
