/*
 * Provides an always-dark Material 3 theme. On Android 12 and later it starts from the dynamic
 * dark scheme and overrides the accent roles; otherwise, or if that fails, it uses a fixed dark
 * scheme. It also remembers a vertical gradient built from the active scheme.
 */
package com.dralerix.yuno.core.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

private val YunoDarkScheme = darkColorScheme(
    primary = YunoAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF4A1B22),
    onPrimaryContainer = YunoAccentSoft,
    secondary = YunoAccentSoft,
    onSecondary = Color.White,
    background = YunoInk,
    onBackground = YunoTextPrimary,
    surface = YunoInkSoft,
    onSurface = YunoTextPrimary,
    surfaceVariant = Color(0xFF1E1E28),
    onSurfaceVariant = YunoTextSecondary,
    surfaceContainer = Color(0xFF16161E),
    surfaceContainerHigh = Color(0xFF1C1C26),
    error = Color(0xFFFF6B6B),
    onError = Color.White,
    outline = Color(0x33FFFFFF),
    outlineVariant = Color(0x1FFFFFFF)
)

@Composable
fun YunoTheme(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the context, so the scheme is rebuilt only when the context changes, not on every
    // recomposition.
    val colorScheme = remember(context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // runCatching turns any exception from building the dynamic scheme into null, which
            // falls back to the fixed scheme.
            val baseline = runCatching { dynamicDarkColorScheme(context) }.getOrNull()
            if (baseline != null) {
                // Replaces only primary and its container, secondary and error with their
                // on-colours; background and surface keep the dynamic values.
                baseline.copy(
                    primary = YunoAccent,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFF4A1B22),
                    onPrimaryContainer = YunoAccentSoft,
                    secondary = YunoAccentSoft,
                    onSecondary = Color.White,
                    error = Color(0xFFFF6B6B),
                    onError = Color.White
                )
            } else {
                YunoDarkScheme
            }
        } else {
            YunoDarkScheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = YunoShapes,
        typography = YunoTypography,
        content = content
    )
}

@Composable
fun rememberYunoAmbientBrush() = MaterialTheme.colorScheme.run {
    // Keyed on the four colours it reads. For example, the top stop mixes 22% tertiary into
    // surface, and the stop at 45% height adds 5% primary to background.
    remember(background, surface, tertiary, primary) {
        Brush.verticalGradient(
            colorStops = arrayOf(
                0f to lerp(surface, tertiary, 0.22f),
                0.45f to lerp(background, primary, 0.05f),
                1f to background,
            ),
        )
    }
}
