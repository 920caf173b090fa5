package com.dralerix.yuno.feature.player

import kotlin.ranges.coerceAtLeast

/**
 * 一个词的盒子：[top]/[bottom] 为上下边界，[left]/[right] 为左右边界。
 *
 * - [safeWidth]：[wraps] 为 true 时为 0，否则为 `right - left`（不小于 0）。
 */
data class WordCell(
    val top: Float,
    val bottom: Float,
    val left: Float,
    val right: Float,
    val wraps: Boolean = false,
) {
    /**
     * Wrapping cells count as zero width, and reversed edges clamp to 0, e.g. left 10, right 4
     * gives 0.
     */
    val safeWidth: Float get() = if (wraps) 0f else (right - left).coerceAtLeast(0f)
}
