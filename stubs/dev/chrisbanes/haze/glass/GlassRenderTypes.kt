// Stands in for haze-glass's render-state keys and geometry records (haze-glass is not published) that
// the vendored key, patch and budget files name. The renderer that would fill them is not rebuilt, so
// each carries only the values its name says.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

internal data class GlassBlurEffectKey(val radiusPx: Float)

internal data class GlassOpticalEffectKey(val optics: GlassOptics, val chromaticAberrationStrength: Float)

internal data class GlassRefractionDetailEffectKey(val intensity: Float)

public data class GlassInteractionUniforms(
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
)

/** Where the glass sits: its size and its offset in the backdrop. */
public data class GlassCoordinates(val size: Size, val offset: Offset)

public data class CornerRadii(
    val topLeft: Float,
    val topRight: Float,
    val bottomRight: Float,
    val bottomLeft: Float,
)

internal enum class GlassInteractionTopology { None, Single }

internal enum class GlassRetainedLayerPlan { Direct, Retained }
