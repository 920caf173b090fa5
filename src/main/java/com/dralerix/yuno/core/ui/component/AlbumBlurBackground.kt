/*
 * Paints a full-size blurred backdrop from an ArtworkPalette. A Canvas lays down a darkened base,
 * three saturated radial blobs and a bottom shade, and the whole layer is blurred. The three blob
 * centres move with three looping values whose periods differ (5.5 s, 7 s and 8.5 s), so the
 * pattern rarely repeats. A black scrim at scrimAlpha and a NoiseOverlay are then drawn over it,
 * in that order.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 专辑背景:整页大模糊 + 封面色斑缓慢漂移。
 * 模糊用 [blur],外层需 clipToBounds,否则模糊会漏出边缘。
 */
@Composable
fun AlbumBlurBackground(
    artworkUrl: String?,
    palette: ArtworkPalette,
    modifier: Modifier = Modifier,
    scrimAlpha: Float = 0.26f,
    blurRadius: Dp = 48.dp,
    animated: Boolean = true,
) {
    // 色斑漂移参数,独立长周期,错开周期避免同步
    val infinite = rememberInfiniteTransition("paint")
    // Each value runs 0→1 and back, linearly, so a blob moves back and forth along a straight
    // segment.
    val t1 by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(5500, easing = LinearEasing), RepeatMode.Reverse), "t1",
    )
    val t2 by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse), "t2",
    )
    val t3 by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(8500, easing = LinearEasing), RepeatMode.Reverse), "t3",
    )
    // When animated is false, every drift is pinned at 0.5, which leaves each blob at the midpoint
    // of its path.
    val drift1 = if (animated) t1 else 0.5f
    val drift2 = if (animated) t2 else 0.5f
    val drift3 = if (animated) t3 else 0.5f

    // Children draw in declaration order, so the scrim and the noise sit above the blurred canvas.
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // 整页模糊的色斑层
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .blur(blurRadius),
        ) {
            // All positions and radii are fractions of the canvas size, so the layout scales with
            // any size.
            val w = size.width
            val h = size.height

            // 底:深色与黑色按 0.35 混合
            drawRect(color = palette.dark.blend(Color.Black, 0.35f))

            // 封面色斑:三个径向渐变圆,位置随漂移参数移动
            blob(glow(palette.vibrant), Offset(w * (0.18f + 0.42f * drift1), h * (0.24f + 0.26f * drift2)), w * 0.95f, 0.90f)
            // This blob moves against the first one: x goes from 0.86w (drift2=0) to 0.48w
            // (drift2=1), and y goes from 0.14h to 0.48h as drift1 rises.
            blob(glow(palette.light), Offset(w * (0.86f - 0.38f * drift2), h * (0.14f + 0.34f * drift1)), w * 0.80f, 0.75f)
            // Its radius of 1.05w is wider than the canvas; x goes from 0.66w to 0.30w with
            // drift3, and y stays between 0.68h and 0.88h.
            blob(glow(palette.dominant), Offset(w * (0.66f - 0.36f * drift3), h * (0.68f + 0.20f * drift1)), w * 1.05f, 0.85f)

            // 底部收暗
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, palette.dark.blend(Color.Black, 0.45f).copy(alpha = 0.85f)),
                    startY = h * 0.55f,
                )
            )
        }

        // 整体再压一层底暗
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlpha)))
        // 叠加噪声层
        NoiseOverlay(Modifier.fillMaxSize(), intensity = 0.30f)
    }
}

/** 色斑用色:先提饱和度 */
private fun glow(color: Color): Color = color.boostSaturation(saturationFactor = 1.5f, valueFactor = 1.05f)

/**
 * The gradient and the circle share one centre and radius, so the colour fades to fully
 * transparent exactly at the circle's edge. The three stops are evenly spaced: full alpha at the
 * centre, 55% of it halfway out, and none at the rim.
 */
private fun DrawScope.blob(color: Color, center: Offset, radius: Float, alpha: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                color.copy(alpha = alpha),
                color.copy(alpha = alpha * 0.55f),
                Color.Transparent,
            ),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

/**
 * Linear interpolation per channel, alpha included; t=0 returns this colour and t=1 returns other.
 * For example, blend(Color.Black, 0.35f) multiplies each RGB channel by 0.65 and keeps an opaque
 * colour opaque.
 */
private fun Color.blend(other: Color, t: Float): Color = Color(
    red = red + (other.red - red) * t,
    green = green + (other.green - green) * t,
    blue = blue + (other.blue - blue) * t,
    alpha = alpha + (other.alpha - alpha) * t,
)
