/*
 * Pairs a pressed lyric line with the press point and the bounds of its row.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.dralerix.yuno.core.model.LyricLine

data class LyricFocusRequest(
    val line: LyricLine,
    val press: Offset,
    val rowRect: Rect,
)
