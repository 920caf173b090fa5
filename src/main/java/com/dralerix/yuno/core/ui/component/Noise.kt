/*
 * Generates a seeded tile of random gray pixels with low alpha and wraps it in NoiseShaderBrush.
 * NoiseOverlay then paints that brush over its whole area, faded by intensity. The same seed
 * always yields the same pattern.
 */
package com.dralerix.yuno.core.ui.component

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import kotlin.random.Random

/**
 * 静态噪点底纹。
 *
 * 按 [seed] 在一个 [tile]×[tile] 的位图上预生成均匀随机灰度，
 * 每个像素的 Alpha 取 0..[maxAlpha]，再交给 [NoiseShaderBrush] 绘制。
 */
@Composable
fun rememberNoiseBrush(
    maxAlpha: Int = 10,
    tile: Int = 96,
    seed: Int = 42,
): Brush {
    return remember(maxAlpha, tile, seed) {
        val random = Random(seed)
        val pixels = IntArray(tile * tile)
        for (i in pixels.indices) {
            val g = random.nextInt(256)
            // The bound of nextInt is exclusive, hence the +1, and maxAlpha must stay within
            // 0..255 to fit the alpha byte.
            val a = random.nextInt(maxAlpha + 1) // 0..maxAlpha
            // The alpha sits in bits 24 to 31, and the one gray value is copied into red, green
            // and blue.
            pixels[i] = (a shl 24) or (g shl 16) or (g shl 8) or g
        }
        val bmp = Bitmap.createBitmap(pixels, tile, tile, Bitmap.Config.ARGB_8888)
        NoiseShaderBrush(bmp)
    }
}

/** 覆盖在玻璃/半透明表面上方的单层噪点遮罩。 */
@Composable
fun NoiseOverlay(modifier: Modifier = Modifier, intensity: Float = 0.6f) {
    val brush = rememberNoiseBrush()
    // The alphas multiply, so with the defaults the darkest pixel is about 10/255 × 0.6 ≈ 2.4%
    // opaque.
    Canvas(modifier.alpha(intensity)) { drawRect(brush) }
}
