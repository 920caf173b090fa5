/*
 * Groups coordinates, edge softness and corner radii into one comparable key.
 */
package dev.chrisbanes.haze.glass

public data class GlassInteractionLightingKey(
  val coordinates: GlassCoordinates,
  val edgeSoftnessPx: Float,
  val cornerRadii: CornerRadii,
)
