package com.dralerix.yuno.feature.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange

// Returns false once the pointer lifts or drifts too far; otherwise keeps waiting until cancelled.
internal suspend fun AwaitPointerEventScope.awaitLongPress(down: PointerInputChange, id: PointerId): Boolean {
    while (true) {
        // A frame without this pointer's change means it was taken away, which counts as no long
        // press.
        val c = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: return false
        // The allowed drift is two and a half touch slops; with a slop of 8 px the pointer may
        // wander 20 px before the press is dropped.
        if (!c.pressed || (c.position - down.position).getDistance() > viewConfiguration.touchSlop * 2.5f) return false
    }
}
