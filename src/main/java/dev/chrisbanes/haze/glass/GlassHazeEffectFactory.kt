package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer

/**
 * Renderer factory for the glass feature family: creates a [GlassRuntimeEffect] for
 * [GlassNodeConfiguration] records.
 */
internal object GlassHazeEffectFactory : HazeEffectFactory<GlassNodeConfiguration> {
    /**
     * Each call builds a new GlassRuntimeEffect, so renderers are never shared between callers.
     */
    override fun createRenderer(): HazeEffectRenderer<GlassNodeConfiguration> = GlassRuntimeEffect()
}
