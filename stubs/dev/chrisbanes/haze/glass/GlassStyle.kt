// Stands in for haze-glass's style API (haze-glass is not published): GlassStyle, the values that the
// vendored GlassStyleScope writes (GlassStyleValues), GlassOptics, OpticalSizeValue, the profile and mode
// types and the range checks that GlassStyleScope calls. Only what the app and the vendored files use.
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

@DslMarker
public annotation class GlassStyleDsl

/**
 * A glass look, kept as the list of writes that built it: [then] appends the writes of its block,
 * and [values] are all writes applied in call order over the defaults of [GlassStyleValues].
 */
@Immutable
public class GlassStyle internal constructor(
    private val writes: List<GlassStyleValues.() -> Unit>,
) {
    internal val values: ResolvedGlassStyle = GlassStyleValues().apply { writes.forEach { it() } }

    /** A new style with this one's writes followed by those of [block]; this style is unchanged. */
    @OptIn(ExperimentalHazeApi::class)
    public fun then(block: GlassStyleScope.() -> Unit): GlassStyle {
        val added = mutableListOf<GlassStyleValues.() -> Unit>()
        // The scope checks each value when it is written, so a bad value throws here.
        GlassStyleScope(added).block()
        return GlassStyle(writes + added)
    }

    public companion object {
        /** No writes: the defaults. */
        public val Regular: GlassStyle = GlassStyle(emptyList())
    }
}

/** The values of a glass style; each write of a [GlassStyleScope] sets one of them. */
internal class GlassStyleValues {
    var shape: Shape = CircleShape
    var backgroundColor: Color = Color.Transparent
    var tint: Color = Color.Transparent
    var alpha: Float = 1f
    var optics: GlassOptics = GlassOptics()
    var specularIntensity: Float = 0f
    var specularExponent: Float = 1f
    var fresnelExponent: Float = 1f
    var ambientResponse: Float = 0f
    var chromaticAberrationStrength: Float = 0f
    var chromaticAberrationMode: ChromaticAberrationMode = ChromaticAberrationMode.Radial
    var surfaceProfile: SurfaceProfile = SurfaceProfile.Convex
    var edgeShadow: Color = Color.Transparent
    var edgeSoftness: Dp = 0.dp
    var lightPosition: Alignment = Alignment.TopStart
    var contrast: Float = 0f
    var whitePoint: Float = 0f
    var chromaMultiplier: Float = 1f
    var contentNormalBlend: Float = 0f
    var interactionLightRadiusFraction: Float = 1f
    var interactionPositionAnimationSpec: FiniteAnimationSpec<Offset> = spring()
    var hoveredInteraction: GlassInteractionResponse? = null
    var focusedInteraction: GlassInteractionResponse? = null
    var pressedInteraction: GlassInteractionResponse? = null
}

/** A style once all its writes are applied; nothing writes to it afterwards. */
internal typealias ResolvedGlassStyle = GlassStyleValues

/** Optical settings of a glass style. The stand-in carries them but draws no optics. */
@Immutable
public data class GlassOptics(
    val refractionStrength: Float = 0.7f,
    val refractionHeightFraction: Float = 0.25f,
    val refractionDisplacement: Dp = 15.dp,
    val depth: OpticalSizeValue<Float> = OpticalSizeValue.Fixed(1f),
    val blurRadius: OpticalSizeValue<Dp> = OpticalSizeValue.Fixed(14.dp),
    val progressive: HazeProgressive? = null,
    val refractionFoldStrength: Float = 0f,
    val refractionDetailIntensity: Float = 0.76f,
    val refractionProfile: RefractionProfile = RefractionProfile.Surface,
    val refractionFalloff: Dp = 0.dp,
    val dispersionStrength: OpticalSizeValue<Dp> = OpticalSizeValue.Fixed(0.dp),
    val blurScale: Float = 1f,
)

/** A size-dependent optical value; [Fixed] is the same at every size. */
public sealed interface OpticalSizeValue<out T> {
    public data class Fixed<out T>(val value: T) : OpticalSizeValue<T>
}

public enum class RefractionProfile { Surface }

public enum class SurfaceProfile { Convex }

public enum class ChromaticAberrationMode { Radial }

internal fun requireFiniteInRange(
    name: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    constraints: String,
): Float {
    require(value.isFinite() && value in range) { "$name must be $constraints, was $value" }
    return value
}

internal fun requireFiniteNonNegative(name: String, value: Float): Float {
    require(value.isFinite() && value >= 0f) { "$name must be finite and >= 0f, was $value" }
    return value
}

/** Dp.Unspecified is NaN, so the finite check also rejects it. */
internal fun requireSpecifiedFiniteNonNegative(name: String, value: Dp): Dp {
    require(value.value.isFinite() && value.value >= 0f) {
        "$name must be specified, finite and >= 0.dp, was $value"
    }
    return value
}

internal fun validateLightPositionBiases(horizontal: Float, vertical: Float) {
    requireFiniteInRange("lightPosition horizontal bias", horizontal, -1f..1f, "finite and in -1f..1f")
    requireFiniteInRange("lightPosition vertical bias", vertical, -1f..1f, "finite and in -1f..1f")
}
