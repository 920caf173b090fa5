package com.dralerix.yuno.feature.lyrics.render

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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * 歌词等待点：三个白点依次起伏呼吸，用在第一句之前、间奏里和歌词加载中。
 * The row is 52dp tall (the lyrics view's dots row) and the dots sit at its start, centred
 * vertically.
 */
@Composable
fun LyricWaitingDots(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "lyricDots")
    // One cycle is 1.5 s; each dot trails the one before it by a sixth of the cycle.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing)),
        label = "phase",
    )
    Canvas(modifier.size(46.dp, 52.dp)) {
        val radius = 5.dp.toPx()
        val step = 18.dp.toPx()
        for (i in 0 until 3) {
            // 0..1 wave per dot; for example phase 0.25 gives the first dot its peak.
            val wave = (sin((phase - i / 6f) * 2f * PI.toFloat()) + 1f) / 2f
            drawCircle(
                color = Color.White.copy(alpha = 0.3f + 0.6f * wave),
                radius = radius * (0.75f + 0.25f * wave),
                center = Offset(radius + step * i, size.height / 2f),
            )
        }
    }
}
