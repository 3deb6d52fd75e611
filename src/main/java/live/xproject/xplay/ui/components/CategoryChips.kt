/*
 * Draws a horizontally scrolling row of pill-shaped category chips, one per category, and reports
 * taps by category id through onSelect. The caller owns the selection and passes it back in as
 * selected, so a tap changes nothing here until the caller recomposes with the new id. A chip
 * whose id is in lockedIds also gets a padlock mark, and unlocked controls how that mark looks.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Yatay kategori çipleri; seçili olan vurgulanır, kilitli olanlar kilit işareti taşır. */
@Composable
fun CategoryChips(
    categories: List<Category>,
    selected: String?,
    onSelect: (String) -> Unit,
    lockedIds: Set<String> = emptySet(),
    unlocked: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the row; chips are spaced 8 dp apart, with 4 dp above and
    // below.
    LazyRow(
        modifier,
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection matches by id, so a selected value that is null or names no listed category
        // highlights no chip.
        items(categories) { cat ->
            val isSelected = cat.categoryId == selected
            // Modifier order matters: the background is drawn first, and the padding comes after
            // clickable, so the whole pill, padding included, is the tap target.
            Row(
                Modifier
                    .background(if (isSelected) XBlue else XSurfaceElevated, RoundedCornerShape(20.dp))
                    .tvFocusBorder(20)
                    .clickable { onSelect(cat.categoryId) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A locked category shows the padlock, open while the parental lock is unlocked.
                if (cat.categoryId in lockedIds) {
                    // The padlock takes the same colour as the text, so it turns white along with
                    // the label when its chip is selected.
                    LockMark(unlocked, if (isSelected) Color.White else XMuted, 12.dp, false)
                    Spacer(Modifier.width(5.dp))
                }
                // maxLines = 1 keeps every chip one line high, whatever the length of its name.
                Text(cat.categoryName, color = if (isSelected) Color.White else XMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
