/*
 * Sends a tap on one lyric wheel row to onLineClick as lines[index]. When the callback is null,
 * taps are still detected but ignored.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dralerix.yuno.core.model.LyricLine

/**
 * 歌词滚轮行的点击手势处理器。
 */
internal class WheelLyricLineTap(
    private val onLineClick: ((LyricLine) -> Unit)?,
    private val lines: List<LyricLine>,
    private val index: Int,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // lines[index] is read when the tap happens, so index must still be within lines at that
        // moment.
        detectTapGestures(
            onTap = { onLineClick?.invoke(lines[index]) },
        )
    }
}
