/*
 * Maps horizontal drags on the cover flow to a fractional cover position, then settles that
 * position on release. Each drag step adds to dragAccum. The total is divided by 85% of coverPx,
 * clamped to ±1, and floatIndex snaps to index plus that fraction. On release, floatIndex either
 * animates to a neighbouring cover and tells the view model to move, or springs back to index. On
 * cancel it eases back to index over 220 ms.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * CoverFlow 的水平拖拽手势处理器。
 */
internal class CoverFlowDragHandler(
    private val dragAccum: MutableFloatState,
    private val scope: CoroutineScope,
    private val floatIndex: Animatable<Float, AnimationVector1D>,
    private val index: Int,
    private val vm: PlayerViewModel,
    private val coverPx: Float,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                dragAccum.floatValue = 0f
            },
            onDragEnd = {
                scope.launch {
                    val cur = floatIndex.value
                    // d is the drag offset measured in cover widths. For example, with coverPx
                    // 400, a leftward drag of 102 px gives 102 / 340 = 0.3. That reaches the 0.28
                    // threshold, so the next cover is chosen.
                    val d = cur - index
                    // 偏移超过阈值则切到相邻封面，否则回弹
                    if (d <= -0.28f) {
                        floatIndex.animateTo(index - 1f, tween(300, 0, FastOutSlowInEasing))
                        // Because animateTo suspends, the view model is told to change track only
                        // after the 300 ms animation completes.
                        vm.previous()
                    } else if (d >= 0.28f) {
                        floatIndex.animateTo(index + 1f, tween(300, 0, FastOutSlowInEasing))
                        vm.next()
                    } else {
                        floatIndex.animateTo(index.toFloat(), spring(dampingRatio = 0.82f, stiffness = 400f))
                    }
                    dragAccum.floatValue = 0f
                }
            },
            onDragCancel = {
                scope.launch { floatIndex.animateTo(index.toFloat(), tween(220)) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                dragAccum.floatValue += dragAmount
                val fraction = (-dragAccum.floatValue / (coverPx * 0.85f)).coerceIn(-1f, 1f)
                scope.launch { floatIndex.snapTo(index + fraction) }
            },
        )
    }
}
