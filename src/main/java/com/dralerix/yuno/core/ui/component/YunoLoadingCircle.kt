/*
 * Draws a spinning loading arc. An infinite transition moves an angle from 0 to 360 degrees, and
 * the canvas redraws the arc from that angle on each frame, so the arc turns while its length
 * stays fixed.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun YunoLoadingCircle(
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
    strokeWidth: Dp = 3.dp,
) {
    val transition = rememberInfiniteTransition(label = "loadingCircle")
    // Linear easing over 900 ms turns the arc at a steady 0.4 degrees per millisecond. Restarting
    // at 0 after 360 shows no jump, because both angles point the same way.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
        ),
        label = "angle",
    )

    Canvas(modifier = modifier.size(size)) {
        // The sweep gradient stays fixed around the canvas centre while the arc moves. With four
        // evenly spaced colours, the bright stop sits at 240 degrees, so the 118-degree arc
        // brightens only as it passes that spot.
        drawArc(
            brush = Brush.sweepGradient(
                listOf(
                    Color.White.copy(alpha = 0.05f),
                    Color.White.copy(alpha = 0.05f),
                    Color.White.copy(alpha = 0.95f),
                    Color.White.copy(alpha = 0.05f),
                )
            ),
            startAngle = angle,
            sweepAngle = 118f,
            useCenter = false,
            style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round),
        )
    }
}
