/*
 * When a long press starts a drag, marks this row's index as dragged and starts its offset at
 * zero; the touch position is ignored.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

internal class QueueDragStartListener(
    private val index: Int,
    private val draggingIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        draggingIndex.intValue = index
        dragOffsetY.floatValue = 0f
    }
}
