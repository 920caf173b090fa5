/*
 * Connects a long-press drag on one queue row to the shared drag state. A long press marks the row
 * as dragged, and each move adds to the offset and reorders the queue through the view model.
 * Ending or cancelling the drag clears both values.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dralerix.yuno.core.model.Track

internal class QueueDragGestureHandler(
    private val index: Int,
    private val draggingIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val vm: PlayerViewModel,
    private val rowHeightPx: MutableFloatState,
    private val queue: State<List<Track>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // All four listeners get the same state objects, so each move sees the index that start
        // set, and either reset undoes both values.
        detectDragGesturesAfterLongPress(
            onDragStart = QueueDragStartListener(index, draggingIndex, dragOffsetY),
            onDragEnd = QueueDragEndReset(draggingIndex, dragOffsetY),
            onDragCancel = QueueDragCancelReset(draggingIndex, dragOffsetY),
            onDrag = QueueDragMoveHandler(index, vm, dragOffsetY, rowHeightPx, queue, draggingIndex),
        )
    }
}
