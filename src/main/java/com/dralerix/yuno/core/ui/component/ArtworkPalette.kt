/*
 * Derives cover-based colours for the UI. rememberArtworkPalette keeps a state that holds Fallback
 * for each new URL. An effect keyed on that URL loads a 160-pixel software bitmap through the Coil
 * singleton loader on the IO dispatcher and runs androidx Palette on it. Each chosen swatch is
 * then clamped to its own luminance range. A blank URL, a failed load or any exception gives
 * Fallback; boostSaturation is shared with the background's blobs.
 */
package com.dralerix.yuno.core.ui.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.palette.graphics.Palette
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
     * Fallback is used for a blank URL or a failed extraction, and also, per swatch, when Palette
     * finds no match for that swatch.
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

@Composable
internal fun rememberArtworkPalette(artworkUrl: String?): ArtworkPalette {
    val context = LocalContext.current.applicationContext
    val imageLoader = remember { SingletonImageLoader.get(context) }
    // The state is keyed on the URL, so a new cover shows Fallback until its extraction finishes
    // instead of showing the previous cover's colours.
    val palette = remember(artworkUrl) { mutableStateOf(ArtworkPalette.Fallback) }

    // A change of URL cancels the running extraction and starts a new one.
    LaunchedEffect(artworkUrl) {
        // Null, empty and whitespace-only URLs skip loading entirely.
        if (artworkUrl.isNullOrBlank()) {
            palette.value = ArtworkPalette.Fallback
            return@LaunchedEffect
        }

        palette.value = withContext(Dispatchers.IO) {
            extractPalette(
                context = context,
                imageLoader = imageLoader,
                artworkUrl = artworkUrl
            )
        } ?: ArtworkPalette.Fallback
    }

    // Reading the state here makes the caller recompose when extraction stores its result.
    return palette.value
}

// Keeps the color's luminance within [minLuminance, maxLuminance]
private fun Color.ensureLuminance(minLuminance: Float, maxLuminance: Float = 1f): Color {
    val lum = luminance()
    return if (lum < minLuminance) {
        // 颜色太暗，向白色方向插值提亮（但保留原有色相）
        val t = ((minLuminance - lum) / (1f - lum)).coerceIn(0f, 1f)
        lerp(this, Color.White, t * 0.65f)
    } else if (lum > maxLuminance) {
        // For example, lum 0.40 with max 0.28 gives t=0.30, a 30% step toward black.
        val t = ((lum - maxLuminance) / lum).coerceIn(0f, 1f)
        lerp(this, Color.Black, t)
    } else this
}

/**
 * Scales saturation and value in HSV, each clamped to 1. For example, S 0.5 becomes 0.75 at the
 * default factor of 1.5 used for blobs. HSVToColor returns an opaque colour, so the original alpha
 * is copied back.
 */
internal fun Color.boostSaturation(saturationFactor: Float = 1.35f, valueFactor: Float = 1.1f): Color {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    hsv[1] = (hsv[1] * saturationFactor).coerceIn(0f, 1f)
    hsv[2] = (hsv[2] * valueFactor).coerceIn(0f, 1f)
    return Color(android.graphics.Color.HSVToColor(hsv)).copy(alpha = alpha)
}

private suspend fun extractPalette(
    context: Context,
    imageLoader: ImageLoader,
    artworkUrl: String
): ArtworkPalette? {
    // Any exception from loading, decoding or Palette becomes null through getOrNull.
    return runCatching {
        val request = ImageRequest.Builder(context)
            .data(artworkUrl)
            .size(160)
            .allowHardware(false)
            .build()
        val result = imageLoader.execute(request)
        if (result !is SuccessResult) return@runCatching null

        val bitmap = result.image.toBitmap()
        // clearFilters drops Palette's default filter, so near-black and near-white colours can
        // also be chosen.
        val paletteResult = Palette.from(bitmap)
            .clearFilters()
            .maximumColorCount(32)
            .generate()
        // Each swatch falls back along a chain; vibrant, for example, tries the vibrant swatch,
        // then the muted one, then the fallback colour.
        val fallback = ArtworkPalette.Fallback

        // Apply luminance bounds to each extracted color
        ArtworkPalette(
            dominant = Color(paletteResult.getDominantColor(fallback.dominant.toArgb()))
                .ensureLuminance(minLuminance = 0.16f, maxLuminance = 0.80f),
            vibrant = Color(
                paletteResult.getVibrantColor(
                    paletteResult.getMutedColor(fallback.vibrant.toArgb())
                )
            ).ensureLuminance(minLuminance = 0.24f),
            dark = Color(
                paletteResult.getDarkVibrantColor(
                    paletteResult.getDarkMutedColor(fallback.dark.toArgb())
                )
            ).ensureLuminance(minLuminance = 0.03f, maxLuminance = 0.28f),
            light = Color(
                paletteResult.getLightVibrantColor(
                    paletteResult.getLightMutedColor(fallback.light.toArgb())
                )
            ).ensureLuminance(minLuminance = 0.34f),
            muted = Color(paletteResult.getMutedColor(fallback.muted.toArgb()))
                .ensureLuminance(minLuminance = 0.10f, maxLuminance = 0.55f)
        )
    }.getOrNull()
}
