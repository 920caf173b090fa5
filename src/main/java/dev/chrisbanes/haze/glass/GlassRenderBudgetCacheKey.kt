/*
 * Groups the style, input scale, layer and material sizes, interaction settings and backdrop flag
 * into one key object.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Size

@Immutable
private class GlassRenderBudgetCacheKey(
  val style: ResolvedGlassStyle,
  val inputScale: Float,
  val layerSize: Size,
  val materialSize: Size,
  val interactionTopology: GlassInteractionTopology,
  val interactionRadiusFraction: Float,
  val backdrop: Boolean,
)
