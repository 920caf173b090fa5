package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

/**
 * Receiver scope for glass style builders.
 *
 * Style writes are collected in this scope and later applied to a [GlassStyleValues].
 */
@ExperimentalHazeApi
@GlassStyleDsl
public class GlassStyleScope internal constructor(
    private val writes: MutableList<GlassStyleValues.() -> Unit>,
) {

    /** Configures the interaction response used while the glass is hovered. */
    public fun hovered(response: GlassInteractionScope.() -> Unit) {
        // The interaction builder runs now, at call time, so its errors surface here; the write
        // only stores the finished response.
        val response = buildGlassInteractionResponse(response)
        writes += { hoveredInteraction = response }
    }

    /** Configures the interaction response used while the glass is focused. */
    public fun focused(response: GlassInteractionScope.() -> Unit) {
        val response = buildGlassInteractionResponse(response)
        writes += { focusedInteraction = response }
    }

    /** Configures the interaction response used while the glass is pressed. */
    public fun pressed(response: GlassInteractionScope.() -> Unit) {
        val response = buildGlassInteractionResponse(response)
        writes += { pressedInteraction = response }
    }

    /** Sets the radius fraction of the interaction light. */
    public fun interactionLightRadiusFraction(radiusFraction: Float) {
        // Validation happens eagerly, before the write is queued, so a bad value throws at the
        // call site and never reaches a GlassStyleValues. The range allows up to 2f, so the light
        // radius may be twice the reference size.
        val radiusFraction = requireFiniteInRange(
            name = "interactionLightRadiusFraction",
            value = radiusFraction,
            range = 0f..2f,
            constraints = "finite and in 0f..2f",
        )
        // The write captures the validated local, which shadows the parameter, so the checked
        // value is what gets applied.
        writes += { interactionLightRadiusFraction = radiusFraction }
    }

    /** Sets the animation used when the interaction light's local position changes. */
    public fun interactionPositionAnimationSpec(animationSpec: FiniteAnimationSpec<Offset>) {
        writes += { interactionPositionAnimationSpec = animationSpec }
    }

    /** Sets the style's outer shape. */
    public fun shape(shape: RoundedCornerShape) {
        writes += { this.shape = shape }
    }

    /** Sets the style's optical properties. */
    public fun optics(
        refractionStrength: Float = 0.7f,
        refractionHeightFraction: Float = 0.25f,
        refractionDisplacement: Dp = Dp(15f),
        depth: Float = 1f,
        blurRadius: Dp = Dp(14f),
        progressive: HazeProgressive? = null,
        refractionFoldStrength: Float = 0f,
        refractionDetailIntensity: Float = 0.76f,
        refractionProfile: RefractionProfile = RefractionProfile.Surface,
    ) {
        // Scalar depth and blurRadius are wrapped as OpticalSizeValue.Fixed; this overload cannot
        // express any other OpticalSizeValue kind. The remaining arguments are passed through
        // without range checks here.
        optics(
            optics = GlassOptics(
                refractionStrength = refractionStrength,
                refractionHeightFraction = refractionHeightFraction,
                refractionDisplacement = refractionDisplacement,
                depth = OpticalSizeValue.Fixed(depth),
                blurRadius = OpticalSizeValue.Fixed(blurRadius),
                progressive = progressive,
                refractionFoldStrength = refractionFoldStrength,
                refractionDetailIntensity = refractionDetailIntensity,
                refractionProfile = refractionProfile,
            ),
        )
    }

    /** Sets the style's optics from a [GlassOptics] value object. */
    public fun optics(optics: GlassOptics) {
        // Writes are applied in call order, so a later optics call replaces an earlier one
        // wholesale rather than merging fields.
        writes += { this.optics = optics }
    }

    /** Sets the specular rim highlight intensity, in 0..1. */
    public fun specularIntensity(intensity: Float) {
        val intensity = requireFiniteInRange(
            name = "specularIntensity",
            value = intensity,
            range = 0f..1f,
            constraints = "finite and in 0f..1f",
        )
        writes += { specularIntensity = intensity }
    }

    /** Sets the style's edge shadow color. */
    public fun edgeShadow(color: Color) {
        // An unspecified color is rejected up front instead of being stored.
        require(color.isSpecified) { "edgeShadow must be specified" }
        writes += { edgeShadow = color }
    }

    /** Sets the ambient response level. */
    public fun ambientResponse(response: Float) {
        val response = requireFiniteInRange(
            name = "ambientResponse",
            value = response,
            range = 0f..1f,
            constraints = "finite and in 0f..1f",
        )
        writes += { ambientResponse = response }
    }

    /** Sets the style's background color. */
    public fun backgroundColor(color: Color) {
        require(color.isSpecified) { "backgroundColor must be specified" }
        writes += { backgroundColor = color }
    }

    /** Sets the style's tint. */
    public fun tint(color: Color) {
        require(color.isSpecified) { "tint must be specified" }
        writes += { tint = color }
    }

    /** Sets the style's edge softness. */
    public fun edgeSoftness(softness: Dp) {
        // Dp must be specified, finite and at least zero; for example Dp(0f) is accepted and
        // Dp(-1f) throws.
        val softness = requireSpecifiedFiniteNonNegative(name = "edgeSoftness", value = softness)
        writes += { edgeSoftness = softness }
    }

    /** Sets the style's local light position. */
    public fun lightPosition(alignment: Alignment) {
        // Only bias-based alignments have their biases checked. Any other Alignment is stored as
        // given, with no validation.
        when (alignment) {
            is BiasAlignment -> validateLightPositionBiases(horizontal = alignment.horizontalBias, vertical = alignment.verticalBias)
            is BiasAbsoluteAlignment -> validateLightPositionBiases(horizontal = alignment.horizontalBias, vertical = alignment.verticalBias)
        }
        // The original alignment is stored, not a normalized copy, so BiasAlignment and
        // BiasAbsoluteAlignment keep their different layout-direction behavior.
        writes += { lightPosition = alignment }
    }

    /** Sets the style's chromatic aberration strength, in 0..1. */
    public fun chromaticAberrationStrength(strength: Float) {
        val strength = requireFiniteInRange(
            name = "chromaticAberrationStrength",
            value = strength,
            range = 0f..1f,
            constraints = "finite and in 0f..1f",
        )
        writes += { chromaticAberrationStrength = strength }
    }

    /** Sets the style's surface profile. */
    public fun surfaceProfile(profile: SurfaceProfile) {
        writes += { surfaceProfile = profile }
    }

    /** Sets the style's chromatic aberration mode. */
    public fun chromaticAberrationMode(mode: ChromaticAberrationMode) {
        writes += { chromaticAberrationMode = mode }
    }

    /** Sets the style's alpha. */
    public fun alpha(alpha: Float) {
        val alpha = requireFiniteInRange(
            name = "alpha",
            value = alpha,
            range = 0f..1f,
            constraints = "finite and in 0f..1f",
        )
        writes += { this.alpha = alpha }
    }

    /** Sets the style's contrast. */
    public fun contrast(contrast: Float) {
        // Contrast is signed: the range -1f..1f admits negative values, unlike the 0f..1f factors.
        val contrast = requireFiniteInRange(
            name = "contrast",
            value = contrast,
            range = -1f..1f,
            constraints = "finite and in -1f..1f",
        )
        writes += { this.contrast = contrast }
    }

    /** Sets the style's white point. */
    public fun whitePoint(whitePoint: Float) {
        // White point shares the signed -1f..1f range with contrast.
        val whitePoint = requireFiniteInRange(
            name = "whitePoint",
            value = whitePoint,
            range = -1f..1f,
            constraints = "finite and in -1f..1f",
        )
        writes += { this.whitePoint = whitePoint }
    }

    /** Sets the style's chroma multiplier. */
    public fun chromaMultiplier(multiplier: Float) {
        // The multiplier may exceed 1, up to 2f, so chroma can be increased as well as reduced.
        val multiplier = requireFiniteInRange(
            name = "chromaMultiplier",
            value = multiplier,
            range = 0f..2f,
            constraints = "finite and in 0f..2f",
        )
        writes += { chromaMultiplier = multiplier }
    }

    /** Sets the style's content normal blend. */
    public fun contentNormalBlend(blend: Float) {
        val blend = requireFiniteInRange(
            name = "contentNormalBlend",
            value = blend,
            range = 0f..1f,
            constraints = "finite and in 0f..1f",
        )
        writes += { contentNormalBlend = blend }
    }

    /** Sets the specular power exponent. */
    public fun specularExponent(exponent: Float) {
        // Only finite and at least zero is required; there is no upper bound, so large exponents
        // pass.
        val exponent = requireFiniteNonNegative(name = "specularExponent", value = exponent)
        writes += { specularExponent = exponent }
    }

    /** Sets the fresnel reflection exponent. */
    public fun fresnelExponent(exponent: Float) {
        val exponent = requireFiniteNonNegative(name = "fresnelExponent", value = exponent)
        writes += { fresnelExponent = exponent }
    }
}
