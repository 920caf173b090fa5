/*
 * When a queue drag finishes, sets the dragged index to -1, meaning no row, and zeroes the
 * leftover offset so the row stops shifting.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class QueueDragEndReset(
    private val draggingIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingIndex.intValue = -1
        dragOffsetY.floatValue = 0f
    }
}
