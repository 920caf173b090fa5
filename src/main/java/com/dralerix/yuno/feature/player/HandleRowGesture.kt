package com.dralerix.yuno.feature.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.dralerix.yuno.core.model.LyricLine

internal suspend fun AwaitPointerEventScope.handleRowGesture(
    onLineLongPress: ((LyricLine, Offset, Rect) -> Unit)?,
    line: LyricLine,
    onLineClick: ((LyricLine) -> Unit)?,
    rowRect: MutableState<Rect?>,
) {
    // Unconsumed is not required, so a press the row's children already consumed still starts a
    // gesture here.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A timeout (null) means the pointer stayed down in place long enough.
    if (withTimeoutOrNull(LONG_PRESS_MS) { awaitLongPress(down, down.id) } == null)
        // Adding the row's root top-left turns the row-local down position into root coordinates.
        onLineLongPress?.invoke(line, getRowRect(rowRect).topLeft + down.position, getRowRect(rowRect))
    // Only a lift is a click; a pointer that drifted away or was taken by a scroll is neither.
    else if (currentEvent.changes.any { it.id == down.id && !it.pressed }) onLineClick?.invoke(line)
}
