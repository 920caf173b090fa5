package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color

/**
 * Key describing the fused glass effect's render state.
 *
 * Geometry and the backdrop source are not part of the key.
 */
internal data class GlassFusedEffectKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val optical: GlassOpticalEffectKey,
    val detail: GlassRefractionDetailEffectKey?,
    val interaction: GlassInteractionUniforms?,
    val backdropBackground: Color?,
)
