/*
 * Stores the height of the first laid-out queue row that has a positive size; once a height is
 * stored, later rows leave it unchanged.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates

internal class QueueRowHeightMeasure(private val rowHeightPx: MutableFloatState) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        if (rowHeightPx.floatValue <= 0f) {
            rowHeightPx.floatValue = it.size.height.toFloat()
        }
    }
}
