package live.xproject.xplay.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * Decimal units, with Locale.US to keep the dot separator; 1_500_000_000 gives "1.5 GB", and below
 * 1e9 whole MB are truncated, so 999_999_999 gives "999 MB".
 */
private fun sizeText(b: Long): String = if (b >= 1_000_000_000L) String.format(Locale.US, "%.1f GB", b / 1e9) else String.format(Locale.US, "%d MB", b / 1_000_000)

@Composable private fun InfoCard(label: String, value: String) {
    // The 5dp padding comes before background, so it spaces the cards apart; the 16dp padding
    // after it sits inside.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 5.dp)
        .background(XSurface, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(label, color = XMuted, fontSize = 13.sp)
        // Pushes the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
