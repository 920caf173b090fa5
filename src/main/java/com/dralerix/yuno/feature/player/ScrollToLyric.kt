/*
 * Animates the list to the target lyric line unless scrolling is paused or there are no lines.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.lazy.LazyListState

import com.dralerix.yuno.core.model.LyricLine

suspend fun scrollToLyric(
    scrollPaused: Boolean,
    lines: List<LyricLine>,
    listState: LazyListState,
    scrollTarget: Int,
) {
    if (scrollPaused || lines.isEmpty()) return
    // An offset of 0 puts the target item's start at the top of the viewport.
    runCatching { listState.animateScrollToItem(scrollTarget, 0) }
}
