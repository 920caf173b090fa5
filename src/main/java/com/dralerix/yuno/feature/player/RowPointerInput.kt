/*
 * Runs the row's tap and long-press handling for each gesture, starting again once the previous
 * gesture ends.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dralerix.yuno.core.model.LyricLine

internal suspend fun PointerInputScope.rowPointerInput(
    onLineLongPress: ((LyricLine, Offset, Rect) -> Unit)?,
    line: LyricLine,
    onLineClick: ((LyricLine) -> Unit)?,
    rowRect: MutableState<Rect?>,
) {
    // handleRowGesture fires at most one callback per gesture, either a long press or a click, and
    // then the next gesture is awaited.
    awaitEachGesture { handleRowGesture(onLineLongPress, line, onLineClick, rowRect) }
}
