// Stands in for haze-glass's Modifier.hazeGlass and its renderer (GlassRuntimeEffect with its
// GlassNodeConfiguration, made by the vendored GlassHazeEffectFactory). No optics and no backdrop
// sampling: the glass is the style's shape filled with its background colour, then its tint.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import dev.chrisbanes.haze.HazeEffectDrawScope
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeInput

/**
 * Draws [style]'s glass under this node's content, over whatever lies beneath the node. [input] names
 * the backdrop that a renderer would sample; the stand-in samples nothing.
 */
public fun Modifier.hazeGlass(
    @Suppress("UNUSED_PARAMETER") input: HazeInput,
    style: GlassStyle,
): Modifier = drawBehind { drawGlass(style.values) }

internal fun DrawScope.drawGlass(style: ResolvedGlassStyle) {
    val outline = style.shape.createOutline(size, layoutDirection, this)
    drawOutline(outline, style.backgroundColor, alpha = style.alpha)
    drawOutline(outline, style.tint, alpha = style.alpha)
}

internal class GlassNodeConfiguration(val style: ResolvedGlassStyle)

/** Draws the effect's input, then the glass over it. */
internal class GlassRuntimeEffect : HazeEffectRenderer<GlassNodeConfiguration> {
    override fun HazeEffectDrawScope.draw(style: GlassNodeConfiguration) {
        drawInput()
        drawGlass(style.style)
    }
}
