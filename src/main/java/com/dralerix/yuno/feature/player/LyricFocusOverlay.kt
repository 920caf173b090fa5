/*
 * Draws a full-screen focus overlay for one lyric line, driven by a single progress value from 0
 * to 1 that is split into overlapping phases: dimming, ripples, a dark box moving from the tapped
 * row's rectangle up to just below the top bar, and the line's text. The composable reads the
 * playback position on each composition to pick the active line and word from the timeline. It
 * measures the whole line once and each word separately, then maps every word to a cell in the
 * whole-line layout. The Canvas paints its layers in a fixed order, and drawWordByWord paints each
 * word dim, partly lit or fully lit from the current word index and its progress. A tap calls
 * onDismiss.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.LyricsTimeline
import com.dralerix.yuno.core.model.Word
import com.dralerix.yuno.core.ui.component.LyricFont

import kotlin.math.sin

/**
 * 歌词焦点浮层：激活某一行歌词时，在播放页之上叠加一层沉浸式显示。
 *
 * 视觉概要（progress 0→1）：
 * - 全屏暗化渐入。
 * - 几道椭圆水波由原行中心向外扩散。
 * - 暗玻璃解释框从原行位置（rowRect）移动到顶栏下方，外圈带 accentColor 反相色辉光。
 * - 当前行文字用 TextMeasurer 在 Canvas 内绘制，并保留逐词卡拉OK进度：
 *     · 已唱的词全亮并轻微浮动呼吸，
 *     · 当前词按 wordProgress 从左到右 clip 变亮，
 *     · 未唱的词为半透明。
 * - 点击任意位置关闭。
 */
@Composable
fun LyricFocusOverlay(
    timeline: LyricsTimeline?,
    request: LyricFocusRequest?,
    progress: Float,
    topBarBottomPx: Float,
    positionMs: State<Long>,
    active: Boolean,
    onDismiss: () -> Unit,
    accentColor: Color = Color(0xFF8B7BF7),
    modifier: Modifier = Modifier,
) {
    // With no request, or with progress near zero, nothing is composed, so no tap handler exists
    // either and taps reach whatever lies below.
    if (request == null) return
    if (progress <= 0.001f) return

    // Reading the State here makes this composable recompose on every position change, which
    // drives the karaoke animation.
    val posMs = positionMs.value

    // 焦点行跟随当前播放位置所在的行；timeline 缺失或找不到行时文字为空，仍绘制暗化与水波。
    val activeIndex = timeline?.indexOfLineAt(posMs) ?: -1
    // The non-null assertion holds because activeIndex is non-negative only when timeline was
    // non-null.
    val activeLine: LyricLine? = if (activeIndex >= 0) timeline!!.lineAt(activeIndex) else null
    val target = activeLine?.plainText.orEmpty()

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // progress → 各阶段进度。区间互相交叠做平滑接力，避免突兀切换。
    val p = progress
    // Each phase is a smoothstep window of p. At p = 0.3, dim = smooth(0.3, 0.08, 0.55) gives t =
    // 0.22 / 0.47 ≈ 0.468 and a result of ≈ 0.452, while rippleFade is still 1 because p is below
    // 0.42.
    val dim = smooth(p, 0.08f, 0.55f)              // 全屏暗化渐入
    val ripple = smooth(p, 0.02f, 0.6f)            // 水波扩散进度
    val rippleFade = 1f - smooth(p, 0.42f, 0.62f)  // 水波与原行高亮的淡出
    val squishT = smooth(p, 0.02f, 0.75f)          // 水波椭圆由扁变圆
    // Motion starts at p = 0.45 and finishes at 0.85. At p = 0.65 the input is 0.5, and
    // easeOutCubic turns that into 0.875.
    val motion = easeOutCubic(((p - 0.45f) / 0.4f).coerceIn(0f, 1f))  // 解释框从原位→屏幕靠上
    val emphasize = smooth(p, 0.72f, 1f)           // 解释框落定后，显现当前句文字

    // The pointerInput key is Unit, so the tap detector is set up once and is not restarted on
    // recomposition.
    BoxWithConstraints(modifier = modifier.pointerInput(Unit) {
        // 点击任何位置退出焦点。
        detectTapGestures(onTap = { onDismiss() })
    }) {
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()

        // 文字宽度 = 屏幕 90%；解释框左右各加 pad，高度由文字行数自适应。
        val targetTextW = (screenW * 0.9f).toInt()
        // The line is measured again only when its text or width changes. Empty text yields null,
        // which skips all text drawing and leaves the box only as tall as its two vertical
        // paddings.
        val measuredLayout = remember(target, targetTextW) {
            if (target.isEmpty()) null
            else textMeasurer.measure(
                text = AnnotatedString(target),
                style = FocusBaseStyle.copy(fontFamily = LyricFont.currentFamily()),
                constraints = Constraints(maxWidth = targetTextW),
            )
        }
        val pad = with(density) { 22.dp.toPx() }
        val vPad = with(density) { 18.dp.toPx() }
        val textH = measuredLayout?.size?.height?.toFloat() ?: 0f
        // 解释框实际高度 = vPad*2 + 文字高度（文字为空时只剩上下内边距）。
        val targetBoxH = vPad * 2f + textH
        val targetBoxW = targetTextW + pad * 2f
        val margin = with(density) { 20.dp.toPx() }
        // The box's final top edge sits margin below topBarBottomPx, and its final center is
        // horizontally centered on the screen.
        val targetBoxTop = topBarBottomPx + margin
        val targetBoxCenter = Offset(screenW / 2f, targetBoxTop + targetBoxH / 2f)

        val rowRect = request.rowRect
        val rowCenter = Offset(rowRect.left + rowRect.width / 2f, rowRect.top + rowRect.height / 2f)
        // At motion 0 the box is centered on the tapped row and at motion 1 on targetBoxCenter;
        // only the center moves, since the size is already final.
        val boxCenter = lerp(rowCenter, targetBoxCenter, motion)

        // 文字整体透明度，随 emphasize 从 0.35 升到 1.0。
        val textAlpha = 0.65f * emphasize + 0.35f

        val layout = measuredLayout

        val words = activeLine?.words.orEmpty()
        // 每个词在整行文字中的起始偏移。
        val wordStartOffsets = remember(words) { wordPrefixOffsets(words) }
        // 每词稳定的呼吸参数（按 text.hashCode 分布），跨帧不变。
        val seeds = remember(words) { words.map { wordSeed(it) } }
        // 每个词单独测量的 layout，用于逐词绘制。
        val wordLayouts = remember(words, targetTextW) {
            // Each word is measured on its own with a wide maximum width, so it is laid out
            // without wrapping and can be drawn at its cell's top-left corner.
            words.map { w ->
                textMeasurer.measure(
                    text = AnnotatedString(w.text),
                    style = FocusBaseStyle.copy(fontFamily = LyricFont.currentFamily()),
                    constraints = Constraints(maxWidth = 4096),
                )
            }
        }
        // 词 → 整行 layout 中的 (top, bottom, left, right)，layout 或词变化时重算。
        val wordCells = remember(layout, words, wordStartOffsets) {
            // Cells stay empty while there is no line layout, which makes drawWordByWord return
            // without drawing anything.
            layout?.let { lineLayout ->
                val text = lineLayout.layoutInput.text
                words.indices.map { i ->
                    val start = wordStartOffsets[i].coerceIn(0, text.length - 1)
                    val end = (start + words[i].text.length).coerceIn(start + 1, text.length)
                    // A word's top and bottom come from the line that holds its first character,
                    // and its left and right come from the horizontal positions of start and end.
                    val line = lineLayout.getLineForOffset(start)
                    WordCell(
                        lineLayout.getLineTop(line),
                        lineLayout.getLineBottom(line),
                        lineLayout.getHorizontalPosition(start, true),
                        lineLayout.getHorizontalPosition(end, true),
                    )
                }
            } ?: emptyList()
        }

        // Layers are drawn in this order, each covering the ones before it: dim, ripples, box, row
        // highlight, text.
        Canvas(Modifier.fillMaxSize()) {
            // 0) 全屏暗化渐入。
            val dimAlpha = dim * 0.78f
            // dimAlpha peaks at 0.78 when dim reaches 1, and very small values are skipped.
            if (dimAlpha > 0.01f) {
                drawRect(Color.Black.copy(alpha = dimAlpha))
            }
            // 1) 自然水波：三道错开进入，从原行中心扩散。
            val maxR = rowRect.width * 0.85f
            // The three rings are staggered by 0.22 of local progress. At ripple = 0.5 they sit at
            // 0.675, 0.455 and 0.235; at ripple = 1 only the third, at 0.91, is drawn, because
            // values outside 0.01..0.99 are skipped. Each ring's strength falls as it grows, and
            // squish rises from 0.45 to 1.
            if (rippleFade > 0.02f) {
                for (n in 0 until 3) {
                    val local = (ripple * 1.35f - n * 0.22f).coerceIn(0f, 1f)
                    if (local in 0.01f..0.99f) {
                        drawRippleNatural(rowCenter, maxR, local, (1f - local) * rippleFade, 0.45f + 0.55f * squishT)
                    }
                }
            }

            // 2) 解释框（暗玻璃）：辉光 + 底色 + 渐变 + 描边。
            if (motion > 0.01f && targetBoxW > 0f && targetBoxH > 0f) {
                // The box geometry is derived from the moving center, so the glow and every fill
                // and stroke move together.
                val boxLeft = boxCenter.x - targetBoxW / 2f
                val boxTop = boxCenter.y - targetBoxH / 2f
                val corner = CornerRadius(28.dp.toPx())
                val boxSize = Size(targetBoxW, targetBoxH)
                val boxTopLeft = Offset(boxLeft, boxTop)

                // 外圈"反相色"辉光：把 accentColor 取反得到对比色，7 层 stroke 由近到远逐层变淡。
                val inv = Color(
                    red = 1f - accentColor.red,
                    green = 1f - accentColor.green,
                    blue = 1f - accentColor.blue,
                )
                // Layer i sits (i + 1) × 7dp outside the box with alpha 0.26 / (i + 1) scaled by
                // motion. The first layer therefore gets 0.26 × motion and the seventh about 0.037
                // × motion.
                repeat(7) { i ->
                    val spread = (i + 1) * 7.dp.toPx()
                    val a = (0.26f / (i + 1)) * motion
                    drawRoundRect(
                        color = inv.copy(alpha = a),
                        topLeft = Offset(boxLeft - spread, boxTop - spread),
                        size = Size(targetBoxW + spread * 2f, targetBoxH + spread * 2f),
                        cornerRadius = CornerRadius(corner.x + spread),
                        style = Stroke(width = 7.dp.toPx()),
                    )
                }
                // 主背景：深色单色填充。
                drawRoundRect(
                    color = Color(0xF2141420).copy(alpha = motion * 0.97f),
                    topLeft = boxTopLeft,
                    size = boxSize,
                    cornerRadius = corner,
                )
                // 顶部轻渐变，叠在底色上。
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        0f to Color.White.copy(alpha = motion * 0.12f),
                        0.55f to Color.White.copy(alpha = motion * 0.05f),
                        1f to Color.White.copy(alpha = motion * 0.015f),
                    ),
                    topLeft = boxTopLeft,
                    size = boxSize,
                    cornerRadius = corner,
                )
                // 描边：细白线 + 反相色边。
                drawRoundRect(
                    color = Color.White.copy(alpha = motion * 0.20f),
                    topLeft = boxTopLeft,
                    size = boxSize,
                    cornerRadius = corner,
                    style = Stroke(width = 1.dp.toPx()),
                )
                // The thicker inverted-color edge is drawn after the white hairline, so it covers
                // the hairline where the two overlap.
                drawRoundRect(
                    color = inv.copy(alpha = motion * 0.50f),
                    topLeft = boxTopLeft,
                    size = boxSize,
                    cornerRadius = corner,
                    style = Stroke(width = 2.dp.toPx()),
                )

            }

            // 2b) 原行高亮随 motion 淡出：motion=0 时完整显示，motion=1 时完全消失。
            val rowFade = (1f - motion).coerceIn(0f, 1f)
            // The row highlight is scaled by both rowFade and rippleFade, so it disappears once
            // either one reaches zero.
            if (rowFade > 0.02f) {
                val rowCorner = CornerRadius(18.dp.toPx())
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.05f * rippleFade * rowFade),
                    topLeft = rowRect.topLeft,
                    size = rowRect.size,
                    cornerRadius = rowCorner,
                )
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.35f * rippleFade * rowFade),
                    topLeft = rowRect.topLeft,
                    size = rowRect.size,
                    cornerRadius = rowCorner,
                    style = Stroke(width = 1.5f.dp.toPx()),
                )
            }

            // 3) 焦点文字：以解释框中心为原点，缩放 0.82→1.0 后逐词绘制。
            if (layout != null && emphasize > 0.01f) {
                // Translating to boxCenter, scaling, then shifting back by half the layout size
                // centers the line layout on the box and scales it about that center.
                withTransform({
                    translate(boxCenter.x, boxCenter.y)
                    // Text appears only once emphasize exceeds 0.01, around p ≈ 0.736. By then
                    // motion is already about 0.977, so s is about 0.996.
                    val s = 0.82f + 0.18f * motion
                    scale(s, s)
                    translate(-layout.size.width / 2f, -layout.size.height / 2f)
                }) {
                    // Without words or an active line, wordIndex is -1 and wordProgress is 0, so
                    // every word counts as not yet sung.
                    val wordIndex = if (words.isNotEmpty() && activeLine != null) timeline?.wordIndexAt(activeLine, posMs) ?: -1 else -1
                    val wordProgress = if (words.isNotEmpty() && activeLine != null) timeline?.wordProgress(activeLine, wordIndex, posMs) ?: 0f else 0f
                    drawWordByWord(layout, words, wordLayouts, wordCells, seeds, posMs, wordIndex, wordProgress, emphasize, textAlpha)
                }
            }
        }
    }
}

/**
 * 逐词卡拉OK绘制：
 *  · 未唱的词半透明；
 *  · 当前词先画半透明底，再按 wordProgress 从左到右 clip 画全亮，并绕词底左端轻微呼吸缩放；
 *  · 已唱的词全亮，略放大并上下浮动。
 */
private fun DrawScope.drawWordByWord(
    layout: TextLayoutResult,
    words: List<Word>,
    wordLayouts: List<TextLayoutResult>,
    wordCells: List<WordCell>,
    seeds: List<WordSeed>,
    posMs: Long,
    wordIndex: Int,
    wordProgress: Float,
    settle: Float,
    textAlpha: Float,
) {
    // A line with no word entries, or whose cells could not be computed, draws no text at all,
    // even when a whole-line layout exists.
    if (words.isEmpty() || wordLayouts.isEmpty() || wordCells.isEmpty()) return

    for (i in words.indices) {
        val cell = wordCells[i]
        val charLayout = wordLayouts[i]
        val top = cell.top
        val bot = cell.bottom
        val l = cell.left
        val rr = cell.right
        val topLeft = Offset(l, top)
        // Words are sorted by their position relative to wordIndex: words after it are unsung, the
        // equal one is current, and words before it are sung. A wordIndex past the last word
        // leaves every word fully lit.
        when {
            // 未唱到：半透明。
            i > wordIndex -> drawText(charLayout, color = Color.White.copy(alpha = textAlpha * 0.32f), topLeft = topLeft)
            // 当前唱到：从左到右 clip 变亮。
            i == wordIndex -> {
                val clampedProgress = wordProgress.coerceIn(0f, 1f)
                val b = seeds[i]
                // breathe ranges from 0.6 to 1.4, so the scale swings by at most about ±2.1%
                // around 1. The sine argument advances 0.0021 rad per millisecond, a cycle of
                // roughly 3 seconds.
                val twinkle = 1f + b.breathe * 0.015f * sin(posMs * 0.0021f + b.phase)
                val cx = l + (rr - l) * clampedProgress
                // Scaling about (l, bot) keeps the word's bottom-left corner fixed while it
                // pulses.
                withTransform({
                    // 绕词底左端缩放。
                    translate(l, bot)
                    scale(twinkle, twinkle, Offset.Zero)
                    translate(-l, -bot)
                }) {
                    // The dim copy is drawn first and the bright copy over it only up to the clip
                    // edge, so the lit part grows from left to right.
                    drawText(charLayout, color = Color.White.copy(alpha = textAlpha * 0.32f), topLeft = topLeft)
                    // clip 右边界换算到缩放后的坐标：cx_w = l + (cx - l) × twinkle。
                    val cxWorld = l + (cx - l) * twinkle
                    // For example, l = 100, rr = 200 and progress 0.5 give cx = 150. With twinkle
                    // 1.02 the edge becomes 151, and it is then clamped to [l, rr].
                    withTransform({ clipRect(l, top, cxWorld.coerceIn(l, rr), bot, ClipOp.Intersect) }) {
                        drawText(charLayout, color = Color.White.copy(alpha = textAlpha), topLeft = topLeft)
                    }
                }
            }
            // 已唱完：全亮，放大 5% 左右并上下浮动。
            else -> {
                val b = seeds[i]
                // floatY moves the word up and down by at most breathe × 2.2 px, about 3.1 px for
                // the largest breathe, using the same phase and rate as the word's scale pulse.
                val floatY = b.breathe * 2.2f * sin(b.phase + posMs * 0.0021f)
                // grow centers on 1.05, so sung words stay about 5% larger than their cells and
                // pulse by up to about ±2.1%.
                val grow = 1.05f + b.breathe * 0.015f * sin(posMs * 0.0021f + b.phase)
                withTransform({
                    // 绕词底左端缩放，再叠加竖向浮动。
                    translate(l, bot)
                    scale(grow, grow, Offset.Zero)
                    translate(-l, -bot)
                    translate(0f, floatY)
                }) {
                    drawText(charLayout, color = Color.White.copy(alpha = textAlpha), topLeft = topLeft)
                }
            }
        }
    }
}

// 水波：主环 + 向内一道更细更淡的环，均为按 squish 压扁的椭圆描边。
private fun DrawScope.drawRippleNatural(
    center: Offset,
    maxRadius: Float,
    t: Float,
    strength: Float,
    squish: Float,
) {
    // Drawing happens only for t strictly inside 0..1 and a positive strength; otherwise nothing
    // is drawn.
    if (t <= 0f || t >= 1f) return
    if (strength <= 0f) return
    // The radius eases out, so t = 0.5 gives 0.875 × maxRadius. The vertical radius is r × squish,
    // so a squish below 1 flattens the ring.
    val r = maxRadius * easeOutCubic(t)
    val gap = 5.dp.toPx()

    // 主环：alpha 与 strength 联动。
    drawOval(
        color = Color.White.copy(alpha = 0.4f * strength),
        topLeft = Offset(center.x - r, center.y - r * squish),
        size = Size(r * 2f, r * 2f * squish),
        style = Stroke(width = 2.5f.dp.toPx()),
    )
    // 次环：向内 gap*1.6，细线叠上。
    val rr = (r - gap * 1.6f).coerceAtLeast(1f)
    // The inner ring sits 1.6 × gap (8dp) inside the main ring. Its radius is held at 1 px or
    // more, so young ripples do not get a negative size.
    drawOval(
        color = Color.White.copy(alpha = 0.2f * strength),
        topLeft = Offset(center.x - rr, center.y - rr * squish),
        size = Size(rr * 2f, rr * 2f * squish),
        style = Stroke(width = 1.5f.dp.toPx()),
    )
}

// smoothstep：把 x 在 [a, b] 上映射到 0~1 并做三次平滑。
private fun smooth(x: Float, a: Float, b: Float): Float {
    // b must be greater than a. For example, smooth(0.5, 0, 1) gives 0.5, and values outside [a,
    // b] clamp to 0 or 1.
    val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

// easeOutCubic：先快后慢的缓出曲线。
private fun easeOutCubic(t: Float): Float {
    // Clamping makes inputs outside 0..1 return 0 or 1; t = 0.5 gives 0.875.
    val c = t.coerceIn(0f, 1f)
    return 1f - (1f - c) * (1f - c) * (1f - c)
}

// 两个 Offset 的线性插值。
private fun lerp(a: Offset, b: Offset, t: Float): Offset = Offset(
    a.x + (b.x - a.x) * t,
    a.y + (b.y - a.y) * t,
)

// 按文字哈希得到稳定的相位与呼吸幅度。
private fun wordSeed(w: Word) = WordSeed(
    phase = (w.text.hashCode() and 0x7FFFFFFF).toFloat() % 6.283f,
    breathe = 0.6f + (w.text.hashCode() and 0x7FFFFFFF).toFloat() % 1000f / 1000f * 0.8f,
)

// 每个词在整行文字中的起始偏移。
private fun wordPrefixOffsets(words: List<Word>): IntArray {
    // Offsets are running sums of word text lengths, so words "ab", "c", "de" give [0, 2, 3]. The
    // cell lookup uses them as indices into the whole-line text and clamps them there.
    val out = IntArray(words.size)
    var cursor = 0
    words.forEachIndexed { i, w ->
        out[i] = cursor
        cursor += w.text.length
    }
    return out
}

// 焦点文字的基础样式；字体族在测量时按 LyricFont 当前设置替换。
private val FocusBaseStyle = TextStyle(
    fontSize = 34.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.5.sp,
    lineHeight = 46.sp,
)
