// Stands in for haze-glass's interaction types (haze-glass is not published) that the vendored
// GlassStyleScope, GlassInteraction.kt and GlassInteractionController.kt use: the response builder, the
// slots and signals of the focused/hovered/pressed states and the resolved targets.
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec

/** A declared response value, with the animations into ([toSpec]) and out of ([fromSpec]) it. */
public data class GlassResponseValue(
    val value: Float,
    val toSpec: FiniteAnimationSpec<Float>? = null,
    val fromSpec: FiniteAnimationSpec<Float>? = null,
)

/** What an interaction state changes; a null property leaves it to the next owner or the default. */
public data class GlassInteractionResponse(
    val lightingIntensity: GlassResponseValue?,
    val refractionMultiplier: GlassResponseValue?,
    val whitePointDelta: GlassResponseValue?,
    val scaleX: GlassResponseValue?,
    val scaleY: GlassResponseValue?,
)

@GlassStyleDsl
public interface GlassInteractionScope {
    public var lightingIntensity: GlassResponseValue?
    public var refractionMultiplier: GlassResponseValue?
    public var whitePointDelta: GlassResponseValue?
    public var scaleX: GlassResponseValue?
    public var scaleY: GlassResponseValue?
}

internal class GlassInteractionScopeImpl : GlassInteractionScope {
    override var lightingIntensity: GlassResponseValue? = null
    override var refractionMultiplier: GlassResponseValue? = null
    override var whitePointDelta: GlassResponseValue? = null
    override var scaleX: GlassResponseValue? = null
    override var scaleY: GlassResponseValue? = null

    fun build(): GlassInteractionResponse =
        GlassInteractionResponse(lightingIntensity, refractionMultiplier, whitePointDelta, scaleX, scaleY)
}

public enum class GlassInteractionState { Focused, Hovered, Pressed }

/** Which states are active now. */
public data class GlassInteractionSignals(
    val focused: Boolean,
    val hovered: Boolean,
    val pressed: Boolean,
) {
    public fun isActive(state: GlassInteractionState): Boolean = when (state) {
        GlassInteractionState.Focused -> focused
        GlassInteractionState.Hovered -> hovered
        GlassInteractionState.Pressed -> pressed
    }
}

/** An installed response; [revision] changes whenever a new response is installed in the slot. */
public data class GlassInteractionSlot(
    val response: GlassInteractionResponse?,
    val revision: Int,
)

public data class GlassInteractionSlots(
    val focused: GlassInteractionSlot?,
    val hovered: GlassInteractionSlot?,
    val pressed: GlassInteractionSlot?,
)

/** A resolved target: the owning state and slot, the declaration that won, and the default. */
public data class OwnedGlassResponseValue(
    val state: GlassInteractionState?,
    val owner: GlassInteractionSlot?,
    val declaration: GlassResponseValue?,
    val defaultValue: Float,
)

public data class GlassInteractionTargets(
    val lightingIntensity: OwnedGlassResponseValue,
    val refractionMultiplier: OwnedGlassResponseValue,
    val whitePointDelta: OwnedGlassResponseValue,
    val scaleX: OwnedGlassResponseValue,
    val scaleY: OwnedGlassResponseValue,
)
