package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset

/**
 * Dependencies for glass interaction: the interaction slots, the position animation spec and
 * the motion preferences.
 */
internal data class GlassInteractionControllerConfiguration(
    val slots: GlassInteractionSlots,
    val positionAnimationSpec: FiniteAnimationSpec<Offset>,
    val reducedMotion: Boolean,
    val forceFullMotion: Boolean,
)
