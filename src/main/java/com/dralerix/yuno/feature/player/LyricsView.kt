package com.dralerix.yuno.feature.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.LyricsTimeline
import com.dralerix.yuno.core.ui.component.LyricFont
import com.dralerix.yuno.feature.lyrics.render.LyricWaitingDots
import kotlin.math.max

/** Lines above/below the active one stay clearly dimmed. */
private const val INACTIVE_ALPHA = 0.30f

/** Scale of a fully sung character. */
private const val CHAR_SCALE = 1.036f
/** Alpha of a character that has not been sung yet. */
private const val UNSUNG_ALPHA = 0.2f
internal const val BG_VOCAL_ALPHA = 0.55f
internal const val BG_FONT_SCALE = 0.82f

private const val CHAR_GAP = 12f

private val LyricFontSize = 34.sp
internal val LyricLineSpacing = 16.dp
private val KARAOKE_LETTER_SPACING = 2.046.sp
private val BG_LETTER_SPACING = 0.5115.sp

internal const val LONG_PRESS_MS = 700L
private const val DOTS_SLOT = 1
/** Height of the waiting-dots row. */
private const val DOTS_ROW_DP = 52f

/**
 * Expands the line's word tokens into individual [LyricChar]s with even timing
 * (`word start + k * word duration / n`), so karaoke sweeps character by character even
 * where the lyric only gave word-level timing. Every character lasts at least 1 ms.
 */
fun expandChars(line: LyricLine): List<LyricChar> = line.words.flatMap { word ->
    val chars = word.text.toList()
    val n = chars.size
    // Words with empty text add no characters.
    if (n == 0) return@flatMap emptyList()
    // Span is at least n ms, so integer division never gives two characters the same start. For
    // example, a 3 ms word of 4 characters becomes a 4 ms span with starts 0, 1, 2, 3.
    val span = (word.endMs - word.startMs).coerceAtLeast(n.toLong())
    chars.mapIndexed { i, c ->
        val cs = word.startMs + span * i / n
        // The end is forced past the start, so progress never divides by a zero-length span.
        val ce = (word.startMs + span * (i + 1) / n).coerceAtLeast(cs + 1)
        LyricChar(c.toString(), cs, ce)
    }
}

/**
 * Scrolling synced lyrics. The current line is scrolled to an anchor near the top: just below
 * [topInsetPx] plus a [peekFraction] of one line when an inset is given, otherwise at 42% of the
 * height. While in a gap, before the first line, or when [waitForLyrics] is set, waiting dots are
 * shown between the inset and the anchor.
 *
 * @param onLineClick invoked when a line is tapped.
 * @param onLineLongPress invoked on long press with the line, the touch point and the line bounds.
 * @param scrollPaused stops automatic scrolling to the current line.
 * @param focusProgress shrinks the whole list by up to 12% as it goes from 0.26 to 1.
 */
@Composable
fun LyricsView(
    timeline: LyricsTimeline,
    positionMs: State<Long>,
    modifier: Modifier = Modifier,
    onLineClick: ((LyricLine) -> Unit)? = null,
    onLineLongPress: ((LyricLine, Offset, Rect) -> Unit)? = null,
    scrollPaused: Boolean = false,
    focusProgress: Float = 0f,
    topInsetPx: Float = 0f,
    peekFraction: Float = 0.75f,
    waitForLyrics: Boolean = false,
) {
    // Stays in composition with this view, so the scroll position is not reset when the timeline
    // changes.
    val listState = rememberLazyListState()
    val lines = remember(timeline) { timeline.allLines() }

    // derivedStateOf makes readers recompose only when the line index changes, not on every
    // position update.
    val activeIndex by remember(timeline) {
        derivedStateOf { timeline.indexOfLineAt(positionMs.value) }
    }
    val inGap by remember(timeline) {
        derivedStateOf { timeline.isInGap(positionMs.value) }
    }
    val beforeFirstLine by remember(timeline) {
        derivedStateOf {
            val first = lines.firstOrNull()
            first != null && positionMs.value < first.startMs
        }
    }
    val showDots = inGap || waitForLyrics || beforeFirstLine
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        // Where the current line is scrolled to, in whole pixels.
        val anchorTopPx = if (topInsetPx > 0f) {
            // Peek is one unscaled wrapped line plus the spacing above and below it, scaled by
            // peekFraction clamped to 0..1.
            val peek = (with(density) { wrappedLineHeight(1f).toDp() } + LyricLineSpacing * 2f) *
                peekFraction.coerceIn(0f, 1f)
            with(density) { (topInsetPx.toDp() + peek + 4.dp).toPx() }
        } else {
            with(density) { (maxHeight * 0.42f).toPx() }
        }
        // Truncated to whole pixels, so the dp key of the scroll effect and the dots offset agree
        // and don't jitter on fractional values.
        val anchorPx = anchorTopPx.toInt().toFloat()
        val anchorDp = with(density) { anchorPx.toDp() }
        // Bottom padding of just over half the height lets the last lines still scroll up to the
        // anchor.
        val tailDp = maxHeight * 0.52f
        // indexOfLineAt can return a negative value, for example before the first line; scrolling
        // then targets the first item.
        val targetIndex = if (activeIndex < 0) 0 else activeIndex
        // anchorDp is a key so that a change of inset or height re-runs the scroll with the new
        // top padding.
        LaunchedEffect(targetIndex, scrollPaused, anchorDp) {
            scrollToLyric(scrollPaused, lines, listState, targetIndex)
        }
        // focusProgress below 0.26 leaves scale 1. For example, 0.63 maps to 0.5, easeOutCubic
        // gives 0.875, and the scale becomes 1 - 0.105 = 0.895.
        val lyricScale = 1f - easeOutCubic(
            ((focusProgress - 0.26f) / 0.74f).coerceIn(0f, 1f),
        ) * 0.12f
        // Scale the whole list from its top edge.
        val lyricModifier = Modifier.fillMaxSize().graphicsLayer {
            scaleX = lyricScale
            scaleY = lyricScale
            transformOrigin = TransformOrigin(0.5f, 0f)
        }
        LazyColumn(
            modifier = lyricModifier,
            state = listState,
            contentPadding = PaddingValues(top = anchorDp, bottom = tailDp),
        ) {
            // Items are keyed by position, so per-line remembered state follows the index and not
            // the line content.
            itemsIndexed(lines, key = { index, _ -> index }) { index, line ->
                val isCurrent = index == activeIndex
                val focus by animateFloatAsState(if (isCurrent) 1f else 0f, label = "lineFocus")
                val lineZoom by animateFloatAsState(if (isCurrent) 1f else 0f, label = "lineZoom")
                // Root bounds are kept so a long press can report root coordinates, because
                // detectTapGestures gives an offset local to the line.
                var lineBounds by remember { mutableStateOf(Rect.Zero) }
                val lineModifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = LyricLineSpacing)
                    .onGloballyPositioned { lineBounds = it.boundsInRoot() }
                    .pointerInput(line, onLineClick, onLineLongPress) {
                        detectTapGestures(
                            onTap = { onLineClick?.invoke(line) },
                            onLongPress = { offset ->
                                onLineLongPress?.invoke(line, lineBounds.topLeft + offset, lineBounds)
                            },
                        )
                    }
                if (line.words.isNotEmpty()) {
                    KaraokeLine(line, timeline, isCurrent, focus, lineZoom, positionMs, lineModifier)
                } else {
                    SyncedLine(line, timeline, index, isCurrent, focus, lineZoom, positionMs, lineModifier)
                }
            }
        }
        if (showDots && lines.isNotEmpty()) {
            // Dots sit 13/20 of the way from the inset down to the anchor, centred on their row.
            val dotsCenterPx = (anchorPx - topInsetPx).coerceAtLeast(1f) * 13f / 20f + topInsetPx
            // DOTS_ROW_DP converted by hand to pixels; subtracting half of it centres the row on
            // dotsCenterPx.
            val halfRowPx = density.density * DOTS_ROW_DP / 2f
            Box(
                Modifier.fillMaxWidth().offset { IntOffset(0, (dotsCenterPx - halfRowPx).toInt()) },
                contentAlignment = Alignment.TopStart,
            ) { LyricWaitingDots(Modifier.fillMaxWidth()) }
        }
    }
}

private fun easeOutCubic(progress: Float): Float {
    val inverse = 1f - progress.coerceIn(0f, 1f)
    return 1f - inverse * inverse * inverse
}

/**
 * Word-synced rendering: the line is laid out once at 92% of the width, then every character is
 * drawn at its cell, filled and scaled by its own progress. Lines that aren't current are static.
 */
@Composable
fun KaraokeLine(
    line: LyricLine,
    timeline: LyricsTimeline,
    wasLineCurrent: Boolean,
    focus: Float,
    lineZoom: Float,
    positionMs: State<Long>,
    modifier: Modifier = Modifier,
) {
    // Returning before positionMs.value is read keeps lines that aren't current from recomposing
    // on every position tick.
    if (!wasLineCurrent) {
        StaticLyricLine(line.plainText, modifier, INACTIVE_ALPHA, focus = focus)
        return
    }

    // Reading the position here recomposes the current line on each position update, which drives
    // the sweep.
    val position = positionMs.value
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    val text = line.plainText
    val chars = remember(line, timeline) { expandChars(line) }
    // Offset of each character within the line's plain text.
    val prefix = remember(chars) {
        var offset = 0
        IntArray(chars.size).also { offsets ->
            chars.forEachIndexed { i, ch ->
                offsets[i] = offset
                offset += ch.text.length
            }
        }
    }

    BoxWithConstraints(modifier) {
        // Width is truncated to whole pixels before the 92% is taken, so the measure cache key
        // stays stable.
        val wrapWidthPx = (with(density) { maxWidth.toPx() }.toInt() * 0.92f).toInt()

        val compactStyle = KaraokeStyle.copy(fontFamily = LyricFont.currentFamily())
        val family = LyricFont.currentFamily()
        val result = remember(text, wrapWidthPx, family) {
            measurer.measure(
                AnnotatedString(text),
                compactStyle,
                constraints = Constraints(maxWidth = wrapWidthPx),
            )
        }
        val layoutHeightDp = with(density) { result.size.height.toDp() }
        val cells = remember(result, chars, prefix) { buildCharCells(result, chars, prefix) }
        // Each character is measured on its own so it can be drawn and scaled independently.
        val pieces = remember(text, wrapWidthPx, family) {
            chars.map { char ->
                measurer.measure(
                    AnnotatedString(char.text),
                    compactStyle,
                    constraints = Constraints(maxWidth = 4096),
                )
            }
        }

        Canvas(
            Modifier.fillMaxWidth().height(layoutHeightDp).graphicsLayer {
                // Whole-line focus rides the layer alpha.
                alpha = INACTIVE_ALPHA + 0.7f * focus
            },
        ) {
            // With empty text there are no cells worth drawing.
            if (text.isEmpty()) return@Canvas
            for (i in chars.indices) {
                val cell = cells[i]
                val char = chars[i]
                val piece = pieces[i]
                val p = char.progressAt(position)
                val at = Offset(cell.left, cell.top)
                val dim = Color.White.copy(alpha = UNSUNG_ALPHA)
                // Scale runs linearly from 1 to CHAR_SCALE with progress, then is blended by
                // lineZoom. For example, p = 1 and lineZoom 0.5 give 1.018.
                val scale = { progress: Float ->
                    ((if (progress >= 1f) CHAR_SCALE else progress * (CHAR_SCALE - 1f) + 1f) - 1f) * lineZoom + 1f
                }
                when {
                    p >= 1f -> drawChar(piece, at, cell, Color.White, scale(1f), 1f, cell.bottom)
                    p > 0f -> drawChar(piece, at, cell, dim, scale(p), p, cell.bottom)
                    else -> drawChar(piece, at, cell, dim, scale(0f), 0f, cell.bottom)
                }
            }
        }
    }
}

/**
 * Draws one character: the base ink, then while it is being sung a soft left-to-right white fill
 * made of seven clipped passes of rising alpha (plain alpha blend if the cell can't be swept),
 * then full white once sung. Scaling pivots on the cell's left edge at [scalePivotY].
 */
private fun DrawScope.drawChar(
    piece: TextLayoutResult,
    at: Offset,
    cell: WordCell,
    baseColor: Color,
    scale: Float,
    progress: Float,
    scalePivotY: Float,
) {
    // A character split across rows or with no width can't be swept left to right.
    val canSweep = !cell.wraps && cell.safeWidth > 0f
    val paint: DrawScope.() -> Unit = {
        drawText(piece, baseColor, at)
        if (progress > 0f && progress < 1f) {
            if (canSweep && cell.safeWidth > 0f) {
                val clamped = progress.coerceIn(0f, 1f)
                // The lit band trails the progress by up to half the cell. For example, progress
                // 0.8 gives edges from 0.3 to 0.8.
                val start = (clamped - 0.5f).coerceAtLeast(0f)
                for (step in 0..6) {
                    val edge = (clamped - start) * step / 6f + start
                    val fraction = step / 6f
                    // Step 0 has alpha 0 and is skipped. Later passes reach further right at
                    // higher alpha, so the left part gets every pass stacked and reads brightest.
                    if (fraction > 0f) {
                        // The clip is padded by 6 px so glyph overhang beyond the cell isn't cut
                        // off.
                        clipRect(
                            cell.left - 6f,
                            cell.top - 6f,
                            cell.left + cell.safeWidth * edge + 6f,
                            cell.bottom + 6f,
                        ) {
                            drawText(piece, Color.White.copy(alpha = fraction), at)
                        }
                    }
                }
            } else {
                drawText(piece, Color.White.copy(alpha = progress), at)
            }
        } else if (progress >= 1f) {
            drawText(piece, Color.White, at)
        }
    }
    // Skips the transform when there is nothing to scale.
    if (scale == 1f) {
        paint()
        return
    }
    // Translating to the pivot, scaling, and translating back scales about (cell.left,
    // scalePivotY).
    withTransform({
        translate(cell.left, scalePivotY)
        this.scale(scale, scale, Offset.Zero)
        translate(-cell.left, -scalePivotY)
    }) {
        paint()
    }
}

/**
 * Maps each character to its cell in [textLayout]: top of its first row, bottom of its last row
 * and its horizontal extent. A character whose range crosses rows gets zero width.
 */
fun buildCharCells(textLayout: TextLayoutResult, chars: List<LyricChar>, prefix: IntArray): List<WordCell> {
    val text = textLayout.layoutInput.text
    return chars.indices.map { i ->
        val start = prefix[i].coerceIn(0, (text.length - 1).coerceAtLeast(0))
        // The end is at least one past the start, so end - 1 never falls before start.
        val end = (start + chars[i].text.length).coerceIn(start + 1, text.length.coerceAtLeast(start + 1))
        val firstLine = textLayout.getLineForOffset(start)
        val lastLine = textLayout.getLineForOffset((end - 1).coerceAtLeast(start))
        val crossesLine = firstLine != lastLine
        val startLeft = textLayout.getHorizontalPosition(start, true)
        // A character that crosses rows gets zero width, and that turns its sweep off.
        val endRight = if (crossesLine) startLeft else textLayout.getHorizontalPosition(end, true)
        val endAdvance = if (crossesLine) startLeft else max(startLeft, endRight)
        WordCell(textLayout.getLineTop(firstLine), textLayout.getLineBottom(lastLine), startLeft, endAdvance, crossesLine)
    }
}

/**
 * A line-synced line. While current, the whole line brightens and grows with the line's
 * progress; otherwise it is drawn static.
 */
@Composable
fun SyncedLine(
    line: LyricLine,
    timeline: LyricsTimeline,
    lineIndex: Int,
    wasLineCurrent: Boolean,
    focus: Float,
    lineZoom: Float,
    positionMs: State<Long>,
    modifier: Modifier = Modifier,
) {
    if (!wasLineCurrent) {
        StaticLyricLine(line.plainText, modifier, INACTIVE_ALPHA, focus = focus)
        return
    }

    val lineProgress = timeline.lineProgress(lineIndex, positionMs.value)
    // fill runs from 0.38 to 1 with line progress.
    val fill = 0.62f * lineProgress + 0.38f
    val text = line.plainText
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth(fraction = 0.92f)
            .graphicsLayer {
                // Whole-line focus rides the layer alpha (SyncedLine has no per-word alpha).
                alpha = (focus * 0.4f + 0.6f) * (fill * 0.4f + 0.6f)
                val zoom = (lineProgress * (CHAR_SCALE - 1f) + 1f - 1f) * lineZoom + 1f
                scaleX = zoom
                scaleY = zoom
                // Grows from the left edge at mid-height, like the karaoke characters.
                transformOrigin = TransformOrigin(0f, 0.5f)
            },
        color = Color.White,
        fontSize = LyricFontSize,
        fontWeight = FontWeight.Medium,
        fontFamily = LyricFont.currentFamily(),
        letterSpacing = BG_LETTER_SPACING,
        lineHeight = LineLevelStyle.lineHeight,
    )
}

/**
 * A line that isn't being sung: white at [alpha], rising toward fully opaque as [focus] goes to 1.
 */
@Composable
fun StaticLyricLine(
    text: String,
    modifier: Modifier = Modifier,
    alpha: Float = INACTIVE_ALPHA,
    fontScale: Float = 1f,
    fontStyle: FontStyle = FontStyle.Normal,
    focus: Float = 0f,
) {
    Text(
        text = text,
        modifier = modifier.graphicsLayer {
            // For example, alpha 0.3 at focus 0.5 gives 0.65.
            this.alpha = alpha + (1f - alpha) * focus
        },
        color = Color.White,
        fontSize = LyricFontSize * fontScale,
        fontStyle = fontStyle,
        fontWeight = FontWeight.Light,
        fontFamily = LyricFont.currentFamily(),
        letterSpacing = (BG_LETTER_SPACING.value * fontScale).sp,
        lineHeight = wrappedLineHeight(fontScale),
    )
}

private val KaraokeStyle = TextStyle(
    fontSize = LyricFontSize,
    fontWeight = FontWeight.Medium,
    letterSpacing = KARAOKE_LETTER_SPACING,
    lineHeight = (LyricFontSize.value + (LyricFontSize.value * 0.32f + 12f) * 0.6f).sp,
)

private val LineLevelStyle = TextStyle(
    fontSize = LyricFontSize,
    fontWeight = FontWeight.Medium,
    letterSpacing = BG_LETTER_SPACING,
    lineHeight = (LyricFontSize.value * 1.25f + 12f).sp,
)

/** Line height for a line at [fontScale]: 60% of the way from the font size to the full line-level slot. */
private fun wrappedLineHeight(fontScale: Float): TextUnit {
    val scaledSize = LyricFontSize.value * fontScale
    // At fontScale 1 this is 34 + (54.5 + 12 - 34) * 0.6 = 53.5 sp.
    return (scaledSize + (LineLevelStyle.lineHeight.value * fontScale + 12f - scaledSize) * 0.6f).sp
}
