/*
 * For a row flagged as dragging, shifts it down by the current drag offset and scales it by 1.02
 * on both axes; other rows keep default layer values.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class QueueRowScaleLayer(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isDragging) {
            graphicsLayer.translationY = dragOffsetY.floatValue
            graphicsLayer.scaleX = 1.02f
            graphicsLayer.scaleY = 1.02f
        }
    }
}
