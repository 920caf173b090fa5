package com.dralerix.yuno.core.ui.component

import androidx.compose.ui.graphics.Color

/**
 * 专辑封面调色结果,全是纯色 Compose Color。
 */
data class ArtworkPalette(
    val dominant: Color,
    val vibrant: Color,
    val dark: Color,
    val light: Color,
    val muted: Color,
) {
    /** 渐变用的 4 段色:dark、dominant、vibrant、light */
    fun gradientColors(): List<Color> = listOf(dark, dominant, vibrant, light)

    /**
     * Every fallback colour is fully opaque, so blending and the gradients never start from a
     * transparent colour.
     */
    companion object {
        /** 兜底调色板 */
        val Fallback: ArtworkPalette = ArtworkPalette(
            dominant = Color(0xFF8A6A55),
            vibrant = Color(0xFFC08A5E),
            dark = Color(0xFF16181F),
            light = Color(0xFF9FB4C8),
            muted = Color(0xFF4A4E5A),
        )
    }
}
