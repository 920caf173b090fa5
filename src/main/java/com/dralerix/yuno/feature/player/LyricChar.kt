/*
 * Gives how much of one timed lyric character has been sung at a position: 0 before startMs, 1
 * from endMs, linear in between.
 */
package com.dralerix.yuno.feature.player

data class LyricChar(val text: String, val startMs: Long, val endMs: Long) {
    fun progressAt(posMs: Long): Float {
        if (posMs <= startMs) return 0f
        if (posMs >= endMs) return 1f
        val len = (endMs - startMs).coerceAtLeast(1)
        return ((posMs - startMs).toFloat() / len).coerceIn(0f, 1f)
    }
}
