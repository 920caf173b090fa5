/*
 * Animates sheet progress to 1 over 220 ms with an accelerating easing, then marks the sheet not
 * visible.
 */
package com.dralerix.yuno.nav

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun onMiniDragEndAnimate(
    sheetProgress: Animatable<Float, AnimationVector1D>,
    sheetVisible: MutableState<Boolean>
) {
    sheetProgress.animateTo(1f, animationSpec = tween(220, easing = FastOutLinearInEasing))
    // Reached only once animateTo completes; an interrupted animation throws and leaves the sheet
    // visible.
    sheetVisible.value = false
}
