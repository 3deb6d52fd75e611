/*
 * Renders one favourite as a fixed-width poster with a one-line title under it, for use as a slot
 * in a lazy horizontal row. The row passes in its item list and an open callback once, and each
 * slot is then drawn by its index into that list.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocus
import androidx.compose.foundation.layout.Column

/**
 * One focusable "movie poster" in a MyList horizontal row.
 */
internal class PosterRowItem(
    private val items: List<FavItem>,
    private val onOpen: (FavItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range value throws IndexOutOfBoundsException
        // instead of drawing an empty slot.
        val it = items[index]
        // The whole column is the focus and click target, so selecting either the poster or the
        // title passes this item to onOpen.
        Column(
            Modifier
                .width(104.dp)
                .tvFocus(10)
                .clickable { onOpen(it) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Width 104dp at ratio 0.68 gives a height of about 153dp (104 / 0.68), and the poster
            // matches the column width.
            PosterImage(it.poster, Modifier.width(104.dp).aspectRatio(0.68f))
            // Long titles are cut to one line with an ellipsis, so every poster in the row keeps
            // the same height.
            Text(
                it.title,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
