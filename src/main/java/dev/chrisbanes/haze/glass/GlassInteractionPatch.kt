/*
 * Holds a patch's bounds, composite bounds, coordinates and uniform values together.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.IntRect

public data class GlassInteractionPatch(
  val bounds: IntRect,
  val compositeBounds: IntRect,
  val coordinates: GlassCoordinates,
  val uniforms: GlassInteractionUniforms,
)
