package com.dralerix.yuno.feature.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Once a pressed pointer moves more than 18px from where it went down, the swipe time is
// recorded, the interaction tick is bumped and the controls are shown.
internal suspend fun AwaitPointerEventScope.swipeGuardPointerLoop(
    swipeGuardMs: MutableState<Long>,
    interactionTick: MutableIntState,
    controlsVisible: MutableState<Boolean>,
) {
    var guardStartX = -1f
    var guardStartY = -1f
    while (true) {
        // Initial pass sees every event before child handlers, so a swipe is noticed even when a
        // child later consumes it; nothing here consumes the change.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pointer = event.changes.firstOrNull() ?: continue
        if (pointer.pressed) {
            // Y alone marks an unset anchor, since -1 is never a real position at press time; the
            // anchor stays fixed until release.
            if (guardStartY < 0f) {
                guardStartX = pointer.position.x
                guardStartY = pointer.position.y
            }
            val dx = pointer.position.x - guardStartX
            val dy = pointer.position.y - guardStartY
            // Either axis past 18px counts, e.g. a move from (100,100) to (110,120) triggers on dy
            // = 20.
            val moved = kotlin.math.abs(dx) > 18f || kotlin.math.abs(dy) > 18f
            if (moved) {
                // Every further move beyond 18px during the same press keeps refreshing the time
                // and bumping the tick.
                swipeGuardMs.value = SystemClock.uptimeMillis()
                interactionTick.intValue = interactionTick.intValue + 1
                controlsVisible.value = true
            }
        } else {
            guardStartX = -1f
            guardStartY = -1f
        }
    }
}
