/*
 * Pairs a refraction detail key with its render effect and coverage effect.
 */
package dev.chrisbanes.haze.glass

import android.graphics.RenderEffect

internal data class GlassRefractionDetailRenderEffect(
    val key: GlassRefractionDetailEffectKey,
  val effect: RenderEffect,
    val coverageEffect: RenderEffect,
)
