/*
 * When a queue drag is cancelled, sets the dragged index to -1, meaning no row, and returns the
 * drag offset to zero.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class QueueDragCancelReset(
    private val draggingIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingIndex.intValue = -1
        dragOffsetY.floatValue = 0f
    }
}
