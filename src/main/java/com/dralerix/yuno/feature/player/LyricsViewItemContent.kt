/*
 * Renders one row of a lazy lyrics list from shared list state: the class bundles the lines, the
 * optional click and long-press callbacks, the timeline and the playback position and
 * current-index states, and `invoke` draws the row at a given index. `invoke` works out whether
 * the line is current or already reached, animates focus and zoom, records the row's bounds for
 * long-press callbacks, and then hands the line to exactly one renderer: a static line, a
 * line-level synced line or a karaoke line.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.LyricsTimeline

/** 歌词列表中每一行所需的外部状态。 */
internal class LyricsViewItemContent(
    val items: List<LyricLine>,
    val onLineClick: ((LyricLine) -> Unit)?,
    val onLineLongPress: ((LyricLine, Offset, Rect) -> Unit)?,
    val timeline: LyricsTimeline,
    val positionMs: State<Long>,
    currentIndex: State<Int>,
) {
    /**
     * Delegates to the State, so each read gets the latest index and makes the reading composable
     * recompose when it changes.
     */
    val currentLineIndex: Int by currentIndex
}

@Composable
internal fun LyricsViewItemContent.invoke(
    scope: LazyItemScope,
    index: Int,
) {
    // Index must be within items, or this throws.
    val line = items[index]
    // With currentLineIndex 3, only row 3 is current, while rows 0 to 3 count as reached.
    val isCurrent = index == currentLineIndex
    // 当前行及其之前的行都算已唱到
    val isReached = index <= currentLineIndex
    // Kept as State, so the value is read only where each renderer is called; it eases to 1 over
    // 480 ms when the row becomes current and back to 0 when it stops being current.
    val focusAmount = animateFloatAsState(
        targetValue = if (isCurrent) 1f else 0f,
        animationSpec = tween(durationMillis = 480, easing = FastOutSlowInEasing),
        label = "lineFocus",
    )
    // Uses the same curve as focus but is read at once, giving a plain Float.
    val lineZoom = animateFloatAsState(
        targetValue = if (isCurrent) 1f else 0f,
        animationSpec = tween(durationMillis = 480, easing = FastOutSlowInEasing),
        label = "lineZoom",
    ).value
    // Remembered across recompositions; it stays Rect.Zero until the first layout pass, so an
    // earlier long press reports a zero rectangle centred at the origin.
    val lineBounds = remember {
        mutableStateOf(Rect.Zero)
    }
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp, vertical = LyricLineSpacing)
        .onGloballyPositioned { layoutCoordinates ->
            val localBounds = Rect(
                offset = Offset.Zero,
                size = layoutCoordinates.size.toSize(),
            )
            val visibleBounds = layoutCoordinates.boundsInRoot()
            // If the root bounds come back as Rect.Zero, the row's own size at the origin is used,
            // so the rectangle at least keeps the row's size.
            val liveBounds = if (visibleBounds != Rect.Zero) visibleBounds else localBounds
            lineBounds.value = liveBounds
        }
    // Clipping and gesture handling are added only when some callback exists.
    val contentModifier = if (onLineClick != null || onLineLongPress != null) {
        baseModifier
            .clip(RoundedCornerShape(18.dp))
            .pointerInput(line, onLineClick, onLineLongPress) {
                // Keyed on the line and both callbacks, so the detector restarts whenever any of
                // them changes.
                detectTapGestures(
                    onTap = { onLineClick?.invoke(line) },
                    onLongPress = {
                        val gestureBounds = lineBounds.value
                        onLineLongPress?.invoke(
                            line,
                            gestureBounds.center,
                            gestureBounds,
                        )
                    },
                )
            }
    } else {
        baseModifier
    }
    // Checked first, so a background line is always drawn static, even if it is also line-level.
    if (line.isBackground) {
        StaticLyricLine(
            text = line.plainText,
            modifier = contentModifier,
            alpha = BG_VOCAL_ALPHA,
            fontScale = BG_FONT_SCALE,
            fontStyle = FontStyle.Italic,
            focus = focusAmount.value,
        )
        return
    }
    if (line.isLineLevel) {
        // Gets the position State itself rather than its value.
        SyncedLine(
            line = line,
            lineIndex = index,
            wasLineCurrent = isReached,
            focus = focusAmount.value,
            lineZoom = lineZoom,
            positionMs = positionMs,
            timeline = timeline,
            modifier = contentModifier,
        )
        return
    }
    // Any line that is neither background nor line-level is drawn word by word.
    KaraokeLine(
        line = line,
        wasLineCurrent = isReached,
        focus = focusAmount.value,
        lineZoom = lineZoom,
        positionMs = positionMs,
        timeline = timeline,
        modifier = contentModifier,
    )
}
