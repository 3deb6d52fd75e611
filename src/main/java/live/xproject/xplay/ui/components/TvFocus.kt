/*
 * Two focus-indicator modifiers for remote-control navigation. Each keeps its own focused flag,
 * updated by onFocusChanged, and derives an animated scale and a ring from it. tvFocus enlarges
 * through a graphics layer with a tinted shadow, while tvFocusBorder uses a smaller scale plus a
 * translucent fill. Neither changes measured size, because scaling happens at draw time and the
 * border is 0 dp when unfocused.
 */
package live.xproject.xplay.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** 焦点强调色：亮环与聚焦时的半透明填充。 */
private val RingColor = Color(0xFF3AD1FF)
private val FillColor = Color(0x403AD1FF)

/**
 * 遥控焦点指示：聚焦时高亮明显的亮环 + 微放大 + 外发光。
 * 未聚焦时不占布局空间/不遮挡画面。
 */
fun Modifier.tvFocus(corner: Int = 12): Modifier = composed {
    val isFocused = remember { mutableStateOf(false) }
    // Resets the flag when the modifier leaves composition.
    DisposableEffect(Unit) {
        onDispose { isFocused.value = false }
    }
    val scale by animateFloatAsState(
        targetValue = if (isFocused.value) 1.18f else 1f,
        label = "tvFocusScale",
    )
    val shape = RoundedCornerShape((corner + 2).dp)
    // The border follows the graphics layer, so the ring is scaled together with the content.
    this
        .onFocusChanged { isFocused.value = it.isFocused }
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            // The 14 dp shadow appears only while focused, is tinted with RingColor, and uses the
            // same shape as the ring.
            shadowElevation = if (isFocused.value) 14.dp.toPx() else 0f
            this.shape = shape
            clip = false
            spotShadowColor = RingColor
            ambientShadowColor = RingColor
        }
        .border(
            width = if (isFocused.value) 5.dp else 0.dp,
            color = if (isFocused.value) RingColor else Color.Transparent,
            shape = shape,
        )
}

/**
 * 轻量焦点指示：聚焦时加焦点环、半透明填充并略微放大。
 */
fun Modifier.tvFocusBorder(cornerRadius: Int = 12): Modifier = composed {
    val isFocused = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { isFocused.value = false }
    }
    // Lighter variant: a 1.05 scale, with FillColor painted behind the content instead of a
    // shadow.
    val scale by animateFloatAsState(
        targetValue = if (isFocused.value) 1.05f else 1f,
        label = "tvFocusBorderScale",
    )
    val shape = RoundedCornerShape(cornerRadius.dp)
    this
        .onFocusChanged { isFocused.value = it.isFocused }
        .scale(scale)
        .background(if (isFocused.value) FillColor else Color.Transparent, shape)
        .border(
            width = if (isFocused.value) 5.dp else 0.dp,
            color = if (isFocused.value) RingColor else Color.Transparent,
            shape = shape,
        )
}

/** [tvFocusBorder] applied to [modifier]. */
@JvmName("tvFocusBorderOf")
fun tvFocusBorder(modifier: Modifier, radius: Int): Modifier = modifier.tvFocusBorder(radius)
