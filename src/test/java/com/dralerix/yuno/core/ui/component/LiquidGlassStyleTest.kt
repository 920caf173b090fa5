/*
 * Checks the values rememberLiquidGlassStyle puts into a Haze GlassStyle for the plain, highlight
 * and custom surfaceAlpha variants, and the range checks GlassStyleScope applies when a style is
 * extended with then. The styles are built inside setContent, since rememberLiquidGlassStyle needs
 * a composition, and are read only after the composition has settled.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.GlassStyleScope
import dev.chrisbanes.haze.glass.OpticalSizeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalHazeApi::class)
// A plain Application: the style needs a composition, not the app's start.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LiquidGlassStyleTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun styleCarriesItsValuesAndScopeRejectsOutOfRange() {
        val shape = RoundedCornerShape(26.dp)
        // lateinit because the styles are assigned only when setContent composes; reading one
        // before then throws.
        lateinit var plain: GlassStyle
        lateinit var highlight: GlassStyle
        lateinit var surface: GlassStyle
        compose.setContent {
            plain = rememberLiquidGlassStyle(shape)
            highlight = rememberLiquidGlassStyle(shape, highlight = true)
            surface = rememberLiquidGlassStyle(shape, highlight = true, surfaceAlpha = 0.3f)
        }
        compose.waitForIdle()
        // The dark base colour: each background is a copy of it, with alpha 0.06 for plain, 0.10
        // for highlight and surfaceAlpha when given.
        val ink = Color(0xFF0B0B12)
        with(plain.values) {
            assertEquals(shape, this.shape)
            assertEquals(ink.copy(alpha = 0.06f), backgroundColor)
            assertEquals(Color.White.copy(alpha = 0.05f), tint)
            assertEquals(32.dp, optics.refractionFalloff)
            assertEquals(OpticalSizeValue.Fixed(8.dp), optics.dispersionStrength)
            assertEquals(listOf(1f, 0.60f, 1f, 0.45f, 0.5f), listOf(optics.refractionStrength, optics.blurScale,
                chromaticAberrationStrength, specularIntensity, ambientResponse))
        }
        assertEquals(ink.copy(alpha = 0.10f), highlight.values.backgroundColor)
        assertEquals(Color.White.copy(alpha = 0.10f), highlight.values.tint)
        // surfaceAlpha wins over the highlight default; the tint still follows highlight.
        assertEquals(ink.copy(alpha = 0.3f), surface.values.backgroundColor)
        assertEquals(Color.White.copy(alpha = 0.10f), surface.values.tint)

        // A later write wins, and the range ends are accepted.
        val edges = plain.then { contrast(-1f); chromaMultiplier(2f); specularIntensity(1f) }.values
        assertEquals(listOf(-1f, 2f, 1f, 0.5f), listOf(edges.contrast, edges.chromaMultiplier,
            edges.specularIntensity, edges.ambientResponse))
        // Each write is outside what the scope accepts: past a range end, NaN, infinite, a
        // negative dp, a bias beyond 1 or an unspecified tint; each is applied to plain on its own
        // and must throw.
        listOf<GlassStyleScope.() -> Unit>(
            { specularIntensity(1.01f) },
            { chromaticAberrationStrength(Float.NaN) },
            { ambientResponse(-0.1f) },
            { whitePoint(-1.5f) },
            { interactionLightRadiusFraction(2.5f) },
            { fresnelExponent(Float.POSITIVE_INFINITY) },
            { edgeSoftness((-1).dp) },
            { lightPosition(BiasAlignment(0f, 1.2f)) },
            { tint(Color.Unspecified) },
        ).forEach { write -> assertThrows(IllegalArgumentException::class.java) { plain.then(write) } }
    }
}
