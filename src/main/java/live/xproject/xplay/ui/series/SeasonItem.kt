/*
 * Builds a selectable season chip for a lazy list. The label at an index is parsed to a season
 * number, compared with the shared selected-season state to pick colors, and written back to that
 * state on click.
 */
package live.xproject.xplay.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import live.xproject.xplay.R
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Several labels can parse to the same number, for example "x" and "0" both give 0, so those chips
 * all show as selected together.
 */
private fun seasonItem(
    items: List<String>,
    selectedSeasonState: MutableIntState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // Unparseable season labels fall back to season 0 (specials).
    val season = items[index].toIntOrNull() ?: 0
    val selected = season == selectedSeasonState.intValue
    Box(
        Modifier
            .background(if (selected) XBlue else XSurfaceElevated, RoundedCornerShape(20.dp))
            .tvFocusBorder(20)
            .clickable { selectedSeasonState.intValue = season }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Season 0 gets the specials string, and any other number, such as 3, is formatted into
        // the season string.
        val label = if (season == 0) stringResource(R.string.season_specials) else stringResource(R.string.season, season)
        Text(label, color = if (selected) Color.White else XMuted, fontSize = 13.sp)
    }
}
