/*
 * Supplies a press-only indication: each interaction source gets a draw node that lays a white
 * overlay at 16% alpha over its content while any press is open. The node listens to interactions
 * from attach onward, keeps the open presses in a list and redraws only when the pressed flag
 * flips. Focus and hover interactions are ignored.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

object XpIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressOnlyNode(interactionSource)

    /**
     * Equal only to the single object, with a fixed hash that matches that identity equality.
     */
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = 20260905

    // Draws a light overlay only while a press is active; focus and hover are ignored
    private class PressOnlyNode(
        private val interactionSource: InteractionSource
    ) : Modifier.Node(), DrawModifierNode {
        /**
         * A list rather than a flag: with two open presses, releasing one keeps the overlay until
         * the other ends.
         */
        private val presses = ArrayList<PressInteraction.Press>()
        var pressed = false

        override fun onAttach() {
            coroutineScope.launch {
                // Runs in the node's coroutine scope, which ends when the node detaches; other
                // interaction types return early without touching state.
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> presses.add(interaction)
                        is PressInteraction.Release -> presses.remove(interaction.press)
                        is PressInteraction.Cancel -> presses.remove(interaction.press)
                        else -> return@collect
                    }
                    val now = presses.isNotEmpty()
                    // Invalidates only on a change, not on every interaction.
                    if (now != pressed) {
                        pressed = now
                        invalidateDraw()
                    }
                }
            }
        }

        override fun ContentDrawScope.draw() {
            // The overlay is drawn after the content so it sits on top across the full size.
            drawContent()
            if (pressed) drawRect(color = Color.White.copy(alpha = 0.16f), size = size)
        }
    }
}
