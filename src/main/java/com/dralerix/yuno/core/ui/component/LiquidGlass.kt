/*
 * Builds a Haze GlassStyle on top of the Regular preset, with a near-black surface, a faint white
 * tint, fixed refraction and dispersion optics, and the caller's shape. Because remember is keyed
 * on all three parameters, the style is rebuilt only when one of them changes.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.glass.GlassOptics
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.OpticalSizeValue

/**
 * 大圆/胶囊液态玻璃样式。
 *
 * - [surfaceAlpha] 显式覆盖 `backgroundColor` 透明度（底层表面）。
 * - [highlight] true → tint 给 0.1 alpha + alpha=0.10 表面（高亮悬浮层）；false → tint 给 0.05 + 0.06 表面（普通静置状态）。
 */
@Composable
fun rememberLiquidGlassStyle(
    shape: RoundedCornerShape = CircleShape,
    highlight: Boolean = false,
    surfaceAlpha: Float? = null,
): GlassStyle = remember(shape, highlight, surfaceAlpha) {
    GlassStyle.Regular.then {
        backgroundColor(
            Color(0xFF0B0B12).copy(alpha = surfaceAlpha ?: if (highlight) 0.10f else 0.06f),
        )
        tint(Color.White.copy(alpha = if (highlight) 0.10f else 0.05f))
        optics(
            GlassOptics(
                refractionStrength = 1.00f,
                refractionFalloff = 32.dp,
                dispersionStrength = OpticalSizeValue.Fixed(8.dp),
                blurScale = 0.60f,
            ),
        )
        chromaticAberrationStrength(1f)
        specularIntensity(0.45f)
        ambientResponse(0.5f)
        shape(shape)
    }
}
