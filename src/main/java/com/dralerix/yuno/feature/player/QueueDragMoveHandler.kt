package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.dralerix.yuno.core.model.Track

internal class QueueDragMoveHandler(
    private val index: Int,
    private val vm: PlayerViewModel,
    private val dragOffsetY: MutableFloatState,
    private val rowHeightPx: MutableFloatState,
    private val queue: State<List<Track>>,
    private val draggingIndex: MutableIntState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming keeps the move from reaching parents, such as a scrolling list.
        change.consume()
        dragOffsetY.floatValue += dragAmount.y
        // Until a row height is measured, the offset only accumulates and no reorder happens.
        if (rowHeightPx.floatValue > 0f) {
            // Whole rows crossed since the last move decide the target position.
            val deltaCount = (dragOffsetY.floatValue / rowHeightPx.floatValue).toInt()
            // toInt truncates toward zero, so with rows of 60px an offset of 130 gives +2 and -50
            // gives 0; the target is clamped into the queue.
            // The row moves from where the drag has put it so far, not from where it started.
            val from = draggingIndex.intValue
            val newIndex = if (queue.value.isEmpty()) 0 else (from + deltaCount).coerceIn(0, queue.value.lastIndex)
            if (newIndex != from) {
                vm.moveInQueue(from, newIndex)
                draggingIndex.intValue = newIndex
                // Subtracting whole rows keeps only the remainder, e.g. 130 minus 2×60 leaves 10
                // px of visual offset.
                dragOffsetY.floatValue -= deltaCount * rowHeightPx.floatValue
            }
        }
    }
}
