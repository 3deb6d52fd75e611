package live.xproject.xplay.ui.series

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import live.xproject.xplay.ui.theme.XBlue

/**
 * Blue label used for the “Watch trailer” button — colour |XBlue|, weight SemiBold.
 */
val watchTrailerButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Watch trailer",
        color = XBlue,
        fontWeight = FontWeight.SemiBold,
    )
}
