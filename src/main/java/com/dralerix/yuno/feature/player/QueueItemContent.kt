/*
 * Renders one row of a lazy queue list as a draggable track row followed by a remove button. The
 * caller invokes it with a LazyItemScope and an index, and the track is read from items at that
 * index. Every row holds the same shared state holders for the dragging index, drag offset and row
 * height, so a gesture in one row updates values that all rows read. Tapping the row plays that
 * position and the button removes it, both through view-model actions keyed by index.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.TrackRow
import com.dralerix.yuno.feature.detail.formatDuration

// 队列中单个条目的内容：可拖拽排序的曲目行和移除按钮
class QueueItemContent(
    private val items: List<Track>,
    private val queueState: State<List<Track>>,
    private val vm: PlayerViewModel,
    private val draggingIndexState: MutableIntState,
    private val dragOffsetYState: MutableFloatState,
    private val rowHeightPxState: MutableFloatState,
    private val currentIndexState: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Throws if index lies outside items, so indices must come from this same list.
        val track = items[index]
        // Only the row whose index equals the shared dragging index counts as dragged; for
        // example, with a dragging index of 3 only row 3 is lifted.
        val isDragging = index == draggingIndexState.intValue
        val dragModifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            // 拖拽偏移在图层块中读取，只影响绘制阶段，不触发当前项重组
            .graphicsLayer(remember(isDragging) {
                QueueRowScaleLayer(isDragging, dragOffsetYState)
            })
            .onGloballyPositioned(remember { QueueRowHeightMeasure(rowHeightPxState) })
            .pointerInput(index, remember(index, queueState, vm) {
                QueueDragGestureHandler(index, draggingIndexState, dragOffsetYState, vm, rowHeightPxState, queueState)
            })

        Row(modifier = dragModifier, verticalAlignment = Alignment.CenterVertically) {
            val rowModifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)

            // TrackRow puts its modifier inside its own Box, so the weight goes on a Box around it.
            Box(rowModifier) {
            TrackRow(
                track = track,
                onClick = remember(vm, index) { PlayTrackAction(vm, index) },
                trailingText = formatDuration(track.durationMs),
                playing = index == currentIndexState.value,
            )
            }

            // Removal is by position, so index must match the current queue order.
            IconButton(onClick = remember(vm, index) { RemoveTrackAction(vm, index) }, modifier = Modifier.size(44.dp)) {
                ComposableSingletonsFullPlayerScreen.removeFromQueueIcon()
            }
        }
    }
}
