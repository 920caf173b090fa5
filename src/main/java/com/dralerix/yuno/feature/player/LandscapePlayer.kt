/*
 * Shows a full-screen landscape player: the left half is a swipeable cover flow of the queue
 * around the current track, and the right half is a scrolling lyric wheel that follows the
 * playback position. LandscapePlayerOverlay collects the view model's flows and locks the activity
 * to landscape with the screen kept on while it is shown. It passes the queue to CoverFlowArea,
 * and the lyrics timeline and position state to WheelLyrics. Each area moves by a float Animatable
 * focus whose integer part is the centred item and whose fraction is the progress toward the next
 * item. FlowCover and each lyric line take their offset, scale, alpha and rotation or blur from
 * their distance to that focus. Swipes end in vm.playAt, taps on the centre cover call
 * togglePlayPause, and the wheel gets a callback that seeks to a line's start.
 */
package com.dralerix.yuno.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.dralerix.yuno.core.model.LyricLine
import com.dralerix.yuno.core.model.LyricsTimeline
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.AlbumBlurBackground
import com.dralerix.yuno.core.ui.component.ArtworkPalette
import com.dralerix.yuno.core.ui.component.LyricFont
import com.dralerix.yuno.core.ui.component.rememberArtworkPalette
import com.dralerix.yuno.feature.lyrics.render.LyricWaitingDots
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun LandscapePlayerOverlay(
    vm: PlayerViewModel,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val track by vm.trackFlow.collectAsStateWithLifecycle(null)
    val isPlaying by vm.isPlayingFlow.collectAsStateWithLifecycle(false)
    val queue by vm.queueFlow.collectAsStateWithLifecycle(emptyList())
    val queueIndex by vm.queueIndexFlow.collectAsStateWithLifecycle(0)
    val lyrics by vm.lyrics.collectAsStateWithLifecycle()
    // Rebuilt only when the lyrics object changes; null lyrics give a null timeline, and then the
    // lyric wheel below is not composed.
    val timeline = remember(lyrics) { lyrics?.let { LyricsTimeline(it.lines) } }
    val palette = rememberArtworkPalette(track?.artworkUrl)
    // Kept as the State object rather than delegated with by: its value is read only inside
    // WheelLyrics, so position updates do not recompose this overlay.
    val positionMs = vm.positionMsFlow.collectAsStateWithLifecycle(0L)

    val context = LocalContext.current
    // Keyed on Unit, so it runs once while the overlay is in composition: it forces sensor
    // landscape and keep-screen-on, and on leaving restores portrait and clears the flag. Both
    // steps are skipped when the context is not an Activity, and runCatching swallows failures
    // from the window calls.
    DisposableEffect(Unit) {
        val act = context as? Activity
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (act != null) runCatching { act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        onDispose {
            act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            act?.let { runCatching { it.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
        }
    }

    var showNowPlaying by remember { mutableStateOf(true) }
    // Restarts whenever the queue index or track id changes, cancelling the previous timer, so the
    // title block reappears for 2000 ms after each track change and then fades out over 600 ms.
    LaunchedEffect(queueIndex, track?.id) {
        showNowPlaying = true
        delay(2000)
        showNowPlaying = false
    }

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        AlbumBlurBackground(
            artworkUrl = track?.artworkUrl,
            palette = palette,
            modifier = Modifier.fillMaxSize(),
            scrimAlpha = 0.42f,
            animated = false,
        )
        // A second 34% black layer over the blurred artwork, which already applies its own 0.42
        // scrim.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(0.34f)))

        // Two equal-weight halves: the cover flow on the left, the lyrics and the now-playing
        // title on the right.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            CoverFlowArea(
                vm = vm,
                queue = queue,
                index = queueIndex,
                palette = palette,
                isPlaying = isPlaying,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
            Box(Modifier.weight(1f).fillMaxSize()) {
                Box(Modifier.fillMaxSize()) {
                    // The wheel is composed only when the timeline has at least one line.
                    if (timeline != null && timeline.size > 0) {
                        WheelLyrics(
                            timeline = timeline,
                            positionMs = positionMs,
                            onLineClick = { vm.seekTo(it.startMs) },
                            modifier = Modifier.fillMaxSize().padding(start = 56.dp, end = 16.dp),
                        )
                    }
                }
                androidx.compose.animation.AnimatedVisibility(
                    visible = showNowPlaying,
                    modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 10.dp),
                    enter = fadeIn(),
                    exit = fadeOut(tween(600)),
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            track?.title.orEmpty(),
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            track?.artist.orEmpty(),
                            color = Color.White.copy(0.62f),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the queue as a cover flow centred on index. focus holds the fractional queue position on
 * screen, and drag holds the gesture distance in slots while a swipe is in progress.
 */
@Composable
private fun CoverFlowArea(
    vm: PlayerViewModel,
    queue: List<Track>,
    index: Int,
    palette: ArtworkPalette,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Initialised from index only on first composition; after that, only the index effect and
    // drags move it.
    val focus = remember { Animatable(index.toFloat()) }
    val drag = remember { mutableFloatStateOf(0f) }

    // After playAt changes the index, glides focus to it over 520 ms. This is skipped when focus
    // is already within 0.01 of the index.
    LaunchedEffect(index) {
        if (abs(focus.value - index.toFloat()) > 0.01f) {
            focus.animateTo(index.toFloat(), tween(520, easing = FastOutSlowInEasing))
        }
    }

    BoxWithConstraints(modifier) {
        // The cover is 62% of the smaller side: a 400 x 360 dp area gives min(248, 223.2) = 223.2
        // dp.
        val coverSize = (maxWidth * 0.62f).coerceAtMost(maxHeight * 0.62f)
        val coverPx = with(density) { coverSize.toPx() }
        val centerXPx = with(density) { maxWidth.toPx() } / 2f
        val centerYPx = with(density) { maxHeight.toPx() } / 2f
        val glow = with(density) { 10.dp.toPx() }

        Box(
            Modifier
                .offset {
                    // Puts the glow box 10 dp outside every edge of the centred cover, which
                    // matches the extra 20 dp in its size.
                    val h = coverPx / 2f
                    IntOffset((centerXPx - h - glow).roundToInt(), (centerYPx - h - glow).roundToInt())
                }
                .size(coverSize + 20.dp)
                .blur(30.dp, BlurredEdgeTreatment.Unbounded)
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            palette.vibrant.copy(0.85f),
                            palette.dominant.copy(0.6f),
                            palette.light.copy(0.7f),
                            palette.vibrant.copy(0.85f),
                        ),
                    ),
                    shape = RoundedCornerShape(22.dp),
                ),
        )

        // Horizontal swipes move the cover flow and switch to the neighbouring track.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(index, coverPx) {
                    // Restarted when index or coverPx changes, so the handlers see current values.
                    // Drag is counted in slots of 1.2 cover widths: with coverPx 600, a 360 px
                    // move is 0.5 slot. Start seeds drag with focus - index, so a drag begun
                    // mid-animation continues from where the covers are, and it stops the
                    // animation. Each move clamps the total to ±1.6 slots and snaps focus there,
                    // never below 0.
                    detectDragGestures(
                        onDragStart = {
                            drag.floatValue = focus.value - index
                            scope.launch { focus.stop() }
                        },
                        onDrag = { _, d: Offset ->
                            drag.floatValue = (drag.floatValue + d.x / (coverPx * 1.2f)).coerceIn(-1.6f, 1.6f)
                            scope.launch { focus.snapTo((index + drag.floatValue).coerceAtLeast(0f)) }
                        },
                        onDragEnd = {
                            val nt = when {
                                // More than 0.28 of a slot commits to the neighbour. Otherwise
                                // playAt is still called, with the current index.
                                drag.floatValue > 0.28f -> index + 1
                                // Clamped at 0, so a backward swipe on the first track resolves to
                                // index 0.
                                drag.floatValue < -0.28f -> (index - 1).coerceAtLeast(0)
                                else -> index
                            }
                            vm.playAt(nt)
                            drag.floatValue = 0f
                        },
                        onDragCancel = { drag.floatValue = 0f },
                    )
                },
        )

        // Composes the covers within two slots of floor(focus). With an empty queue lastIndex is
        // -1, so the range is empty. Focus 3.4 in a long queue gives slots 1..5 with depths -2.4
        // to 1.6, and only slot 3 (depth -0.4) counts as the centre.
        val fl = focus.value
        val c0 = (fl.toInt() - 2).coerceAtLeast(0)
        val c1 = (fl.toInt() + 2).coerceAtMost(queue.lastIndex)
        for (s in c0..c1) {
            val t = queue.getOrNull(s) ?: continue
            val depth = s.toFloat() - fl
            // Tap only resumes while paused, and double tap only pauses while playing. Each
            // handler is remembered per isPlaying, so the centre cover's pointerInput restarts
            // when the playing state flips.
            FlowCover(
                track = t,
                slot = depth,
                coverSize = coverSize,
                coverPx = coverPx,
                centerX = centerXPx,
                centerY = centerYPx,
                glowColor = palette.vibrant,
                isCenter = abs(depth) < 0.5f,
                onTap = remember(isPlaying, vm) { { if (!isPlaying) vm.togglePlayPause() } },
                onDoubleTap = remember(isPlaying, vm) { { if (isPlaying) vm.togglePlayPause() } },
            )
        }

        // While paused, a pause glyph at 28% of the cover size sits over the centred cover's
        // bounds.
        if (!isPlaying) {
            Box(
                Modifier
                    .offset { IntOffset((centerXPx - coverPx / 2f).roundToInt(), (centerYPx - coverPx / 2f).roundToInt()) }
                    .size(coverSize),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Pause,
                    "已暂停，点按继续",
                    tint = Color.White.copy(0.78f),
                    modifier = Modifier.size(coverSize * 0.28f),
                )
            }
        }
    }
}

/**
 * Draws one cover at a fractional slot from the focus. a is the distance capped at 2.2, n is its
 * part up to 1, and o is the part beyond 1, so the first slot of travel and the next one change
 * the cover at different rates.
 */
@Composable
private fun FlowCover(
    track: Track,
    slot: Float,
    coverSize: Dp,
    coverPx: Float,
    centerX: Float,
    centerY: Float,
    glowColor: Color,
    isCenter: Boolean,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
) {
    val a = abs(slot).coerceAtMost(2.2f)
    val sign = if (slot >= 0f) 1f else -1f
    val n = a.coerceAtMost(1f)
    val o = (a - 1f).coerceAtLeast(0f)

    // The left edge moves 0.55 cover widths per slot, capped at 2.05 slots: at slot 1 with coverPx
    // 400, it sits 220 px right of the centred position.
    val sx = centerX - coverPx / 2f + sign * coverPx * 0.55f * a.coerceAtMost(2.05f)
    // Slot 1 gives 0.78 and slot 2 gives 0.68, with a floor of 0.55.
    val scale = (1f - 0.22f * n - 0.1f * o).coerceAtLeast(0.55f)
    // Side covers rotate about Y by up to 36° within the first slot, with opposite signs on each
    // side.
    val rY = -sign * 36f * n
    // Alpha is 1 at the centre and 0.4 at slot 1, and it falls to 0.01 near 1.87 slots (0.4 - 0.45
    // * 0.87). The early return then skips composing farther covers.
    val al = (1f - 0.6f * n - o * 0.45f).coerceIn(0f, 1f)
    if (al <= 0.01f) return

    // zIndex 1 - n keeps the centre cover above its neighbours while they overlap.
    Box(
        Modifier
            .offset { IntOffset(sx.roundToInt(), (centerY - coverPx / 2f).roundToInt()) }
            .size(coverSize)
            .zIndex(1f - n)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                rotationY = rY
                // cameraDistance is given in pixels, so scaling it by density keeps the
                // perspective of the rotation alike across screen densities.
                cameraDistance = density * 14f
                alpha = al
            }
            .clip(RoundedCornerShape(14.dp))
            .then(
                if (isCenter) {
                    // Only the centre cover reacts to taps. Keyed on the handlers, which change
                    // with the playing state.
                    Modifier.pointerInput(onTap, onDoubleTap) {
                        detectTapGestures(onTap = { onTap() }, onDoubleTap = { onDoubleTap() })
                    }
                } else Modifier,
            ),
    ) {
        AsyncImage(
            model = track.artworkUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A sheen across the cover's diagonal, faded together with the cover's alpha.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            glowColor.copy(0.2f * al),
                            Color.Transparent,
                            Color.White.copy(0.06f * al),
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(coverPx, coverPx),
                    ),
                ),
        )
    }
}

/**
 * Must match the Text parameters in WheelLyrics (36 sp, Medium, 56 sp line height) so that
 * measured line heights equal the drawn ones.
 */
private fun wheelStyle() = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Medium, lineHeight = 56.sp)

/**
 * Scrolls lyric lines vertically so that the focused line's top sits 92 dp from the top. Focus
 * glides toward the current line index, and each nearby line is scaled, faded and, below the
 * focus, blurred by its distance.
 */
@Composable
private fun WheelLyrics(
    timeline: LyricsTimeline,
    positionMs: State<Long>,
    onLineClick: ((LyricLine) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val list = remember(timeline) { timeline.allLines() }
    // derivedStateOf reads the position inside, so this scope recomposes only when the line index
    // or the gap flag changes, not on every position update.
    val curIdx by remember(timeline) { derivedStateOf { timeline.indexOfLineAt(positionMs.value) } }
    val inGap by remember(timeline) { derivedStateOf { timeline.isInGap(positionMs.value) } }

    val focus = remember { Animatable(0f) }
    // A new timeline snaps the wheel back to the first line, and the curIdx effect then glides
    // from there.
    LaunchedEffect(timeline) { focus.snapTo(0f) }
    // A negative index leaves focus where it is.
    LaunchedEffect(curIdx) {
        if (curIdx >= 0) focus.animateTo(curIdx.toFloat(), tween(620, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    }

    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer()
        val activeTop = with(density) { 92.dp.toPx() }
        val gapPx = with(density) { 24.dp.toPx() }
        // The measuring width matches the Text's fillMaxWidth(0.87f), and together with maxLines 3
        // this keeps the measured heights equal to the drawn ones.
        val maxW = with(density) { (maxWidth * 0.87f).toPx() }.toInt()

        val heights = remember(list, maxW) {
            list.map { line ->
                measurer.measure(
                    AnnotatedString(line.plainText),
                    style = wheelStyle().copy(fontFamily = LyricFont.currentFamily()),
                    constraints = Constraints(maxWidth = maxW),
                    maxLines = 3,
                ).size.height.toFloat()
            }
        }
        // Cumulative top position of every line, including the gaps between lines.
        val offsets = remember(heights) {
            FloatArray(heights.size + 1).also { off ->
                for (i in heights.indices) off[i + 1] = off[i] + heights[i] + gapPx
            }
        }

        val f = focus.value
        // Must come before the coerceIn calls: with no lines lastIndex is -1, and coerceIn(0, -1)
        // throws.
        if (list.isEmpty()) return@BoxWithConstraints
        val low = f.toInt().coerceIn(0, list.lastIndex)
        val high = (low + 1).coerceAtMost(list.lastIndex)
        val t = (f - low).coerceIn(0f, 1f)
        // The scroll position is interpolated between the tops of the two lines around the focus:
        // focus 0.5 with the offsets above gives 40 px.
        val incremental = offsets[low] + (offsets[high] - offsets[low]) * t

        // Only lines within four of the rounded focus are composed.
        val idx = f.roundToInt().coerceIn(0, list.lastIndex)
        val c0 = (idx - 4).coerceAtLeast(0)
        val c1 = (idx + 4).coerceAtMost(list.lastIndex)

        // The waiting dots are centred on the block made of line g, the gap and line g + 1, and
        // they scroll with line g. With no current line, they sit at activeTop.
        if (inGap) {
            val g = if (curIdx < 0) 0 else curIdx
            // When g has no measured height, the block falls back to one 56 sp line height.
            val dotBlockH = if (g < heights.size) heights[g] + gapPx + (heights.getOrNull(g + 1) ?: 0f)
            else with(density) { 56.sp.toDp().toPx() }
            Box(Modifier.offset {
                val by = if (curIdx < 0) activeTop else activeTop + offsets[g] - (offsets[low] + (offsets[high] - offsets[low]) * t)
                IntOffset(0, (by + dotBlockH / 2 - with(density) { 6.dp.toPx() }).toInt())
            }, Alignment.TopStart) { LyricWaitingDots() }
        }

        for (s in c0..c1) {
            val slotDist = s.toFloat() - f
            val dist = abs(slotDist)
            if (dist > 4.2f) continue
            val dr = if (slotDist > 0f) 0.9f else 0.92f
            var sc = 0.88f
            repeat((dist.toInt() - 1).coerceAtLeast(0)) { sc *= dr }
            sc = sc.coerceAtLeast(0.55f)
            val alphaF = ((1f - dist * 0.55f) * (1f - slotDist.coerceIn(0f, 1f) * 0.2f)).coerceIn(0.05f, 1f)
            // Blur applies only to lines more than 0.55 below the focus, and only on API 31+,
            // where RenderEffect exists. It ramps from 6 dp to 9 dp between 1 and 2 slots: 1.5
            // slots gives 7.5 dp.
            val blurRaw = if (slotDist > 0.55f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                with(density) { (6f + (slotDist - 1f).coerceIn(0f, 1f) * 3f).dp.toPx() }
            } else 0f

            Text(
                list[s].plainText,
                modifier = Modifier
                    .fillMaxWidth(0.87f)
                    .offset { IntOffset(0, (activeTop + offsets[s] - incremental).roundToInt()) }
                    .graphicsLayer {
                        scaleX = sc
                        scaleY = sc
                        // Scaling about the left edge's midpoint keeps shrunken lines aligned to
                        // the left.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                        alpha = alphaF
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurRaw > 0f) {
                            // DECAL treats pixels beyond the layer edge as transparent, so the
                            // blur fades out at the line's bounds.
                            val blur = RenderEffect.createBlurEffect(blurRaw, blurRaw, Shader.TileMode.DECAL)
                            renderEffect = blur.asComposeRenderEffect()
                        }
                    }
                    .pointerInput(s, WheelLyricLineTap(onLineClick, list, s)),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 56.sp,
                softWrap = true,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                fontFamily = LyricFont.currentFamily(),
            )
        }
    }
}
