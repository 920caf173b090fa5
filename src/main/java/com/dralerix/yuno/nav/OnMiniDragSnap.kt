/*
 * Jumps sheet progress straight to p with no animation, stopping any animation already running on
 * it.
 */
package com.dralerix.yuno.nav

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSheetProgress(sheetProgress: Animatable<Float, AnimationVector1D>, p: Float) {
    sheetProgress.snapTo(p)
}
