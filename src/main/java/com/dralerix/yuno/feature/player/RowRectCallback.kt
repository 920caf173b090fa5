/*
 * Stores a row's bounds in root coordinates in shared state whenever it receives layout
 * coordinates, so gesture code can read them through getRowRect.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class RowRectCallback(private val rowRect: MutableState<Rect?>) :
    (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) = setRowRect(rowRect, it.boundsInRoot())
}

/** The row's last recorded root bounds; Rect.Zero before its first layout pass. */
internal fun getRowRect(rowRect: MutableState<Rect?>): Rect = rowRect.value ?: Rect.Zero

/**
 * Overwrites any earlier bounds, so the most recent layout wins.
 */
internal fun setRowRect(rowRect: MutableState<Rect?>, rect: Rect) {
    rowRect.value = rect
}
