/*
 * Builds the full player screen: a blurred artwork background, a header, either a swipeable cover
 * with its title or the lyrics page, then auto-hiding seek and transport controls, with the queue
 * panel and the lyric focus overlay drawn on top. FullPlayerScreen collects PlayerViewModel's
 * flows, owns the page flags (lyrics, queue, landscape, focus) and passes state down to
 * CoverSwipe, SeekBar, TransportRow and QueuePanel, which send user actions back to the view
 * model. Position, queue and queue index stay as State objects, so only the composables that read
 * them recompose as they change. Window-level changes are set up in DisposableEffects keyed on
 * those page flags.
 */
package com.dralerix.yuno.feature.player

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.dralerix.yuno.core.model.LyricsTimeline
import com.dralerix.yuno.core.model.RepeatMode
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.AlbumBlurBackground
import com.dralerix.yuno.core.ui.component.rememberArtworkPalette
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.feature.detail.formatDuration
import com.dralerix.yuno.feature.lyrics.render.LyricWaitingDots
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 播放详情：封面（左右滑切上一首/下一首）、标题与收藏、进度条与播放控制；歌词页（当前行、逐字扫光、
 * 点句跳转、长按聚焦）、队列浮层（点按播放、长按拖动排序、移出），以及「全屏播放」横屏模式。
 * Back closes, in order: the landscape player, the lyric focus, the queue, then the player itself.
 */
@Composable
fun FullPlayerScreen(
    viewModel: PlayerViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null until the flow emits, and TrackTitle shows empty strings in the meantime.
    val track by viewModel.trackFlow.collectAsStateWithLifecycle(null)
    val isPlaying by viewModel.isPlayingFlow.collectAsStateWithLifecycle(false)
    val durationMs by viewModel.durationMsFlow.collectAsStateWithLifecycle(0L)
    val shuffle by viewModel.shuffleFlow.collectAsStateWithLifecycle(false)
    val repeat by viewModel.repeatFlow.collectAsStateWithLifecycle(RepeatMode.OFF)
    // The queue and its index stay States: the queue rows and their drag handlers read them late.
    val queue = viewModel.queueFlow.collectAsStateWithLifecycle(emptyList())
    // The -1 default means there is no current queue item yet; CoverSwipe then finds no queue
    // entry at that index and shows only the current track's cover.
    val queueIndex = viewModel.queueIndexFlow.collectAsStateWithLifecycle(-1)
    val lyrics by viewModel.lyrics.collectAsStateWithLifecycle()
    val lyricsLoading by viewModel.lyricsLoading.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteIds.collectAsStateWithLifecycle(emptySet())
    // Kept as State so the per-tick position reads happen in the lyrics and the seek bar only.
    val positionMs = viewModel.positionMsFlow.collectAsStateWithLifecycle(0L)
    // Rebuilt only when the lyrics object changes, not on each position tick. Null lyrics give a
    // null timeline, which the lyrics page treats the same as having no lines.
    val timeline = remember(lyrics) { lyrics?.let { LyricsTimeline(it.lines) } }
    // Keyed on the artwork URL. Its vibrant colour is the focus overlay's accent.
    val palette = rememberArtworkPalette(track?.artworkUrl)

    var showLyrics by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var landscape by remember { mutableStateOf(false) }
    // A non-null request means the focus overlay is active. dismissFocus clears it only after the
    // collapse animation has finished.
    var focusRequest by remember { mutableStateOf<LyricFocusRequest?>(null) }
    // Goes from 0 (no focus) to 1 (fully focused): 900 ms to grow after a long press, 420 ms to
    // shrink in dismissFocus.
    val focusProgress = remember { Animatable(0f) }
    // Stays 0 until the lyrics-page header has been laid out, because only that header reports its
    // bounds.
    var topBarBottomPx by remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()

    val view = LocalView.current
    // Null when the context is not an Activity; every window call below is then skipped through
    // `?.`.
    val activity = LocalContext.current as? Activity
    // Leaving the player always puts the activity back to portrait and lets the screen sleep.
    DisposableEffect(Unit) { PlayerOrientationReset(activity) }
    // The lyrics page keeps the screen on while it is shown.
    DisposableEffect(showLyrics) {
        // The flag is added only when the lyrics page is showing. The object returned is disposed
        // when showLyrics changes or the screen leaves composition.
        if (showLyrics) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearKeepScreenOnDispose(activity)
    }
    // The landscape player hides the status bar; it comes back once landscape is left.
    DisposableEffect(landscape) {
        // The status bar is hidden only when landscape is on and a window exists.
        val window = activity?.window
        if (landscape && window != null) {
            WindowCompat.getInsetsController(window, view).hide(WindowInsetsCompat.Type.statusBars())
        }
        ShowStatusBarOnDispose(view)
    }

    // 控件自动隐藏：歌词页播放中 4 秒无操作后收起，滑动或点句即重新显示。
    val controlsVisible = remember { mutableStateOf(true) }
    val interactionTick = remember { mutableIntStateOf(0) }
    val swipeGuardMs = remember { mutableStateOf(0L) }
    // Keyed on all three values, so each change cancels the running countdown and shows the
    // controls again. For example, a tap at 2 s bumps interactionTick and moves the hide from 4 s
    // to 6 s. The countdown runs only while the lyrics page is shown and playback is playing.
    LaunchedEffect(showLyrics, isPlaying, interactionTick.intValue) {
        controlsVisible.value = true
        if (showLyrics && isPlaying) {
            delay(4_000)
            controlsVisible.value = false
        }
    }
    // A swipe through the lyrics holds their automatic scrolling until 3 s after the last move.
    var userScrolled by remember { mutableStateOf(false) }
    // Each new non-zero timestamp restarts this effect and cancels the pending 3 s delay, so
    // userScrolled stays true during a swipe. The initial 0 does nothing, and writing an equal
    // value does not restart the effect.
    LaunchedEffect(swipeGuardMs.value) {
        if (swipeGuardMs.value > 0L) {
            userScrolled = true
            delay(3_000)
            userScrolled = false
        }
    }

    // The request is cleared only after the animation reaches 0, so the overlay can play its
    // collapse while it still has a request to draw.
    fun dismissFocus() {
        scope.launch {
            focusProgress.animateTo(0f, tween(420))
            focusRequest = null
        }
    }

    // While the focus collapse is still animating, focusRequest is not yet null, so another back
    // press runs dismissFocus again instead of closing the queue.
    BackHandler {
        when {
            landscape -> landscape = false
            focusRequest != null -> dismissFocus()
            showQueue -> showQueue = false
            else -> onClose()
        }
    }

    // The early return leaves the portrait tree out of composition, but the flags above keep their
    // values. A queue that was open shows again after landscape is left.
    if (landscape) {
        LandscapePlayerOverlay(viewModel, onExit = { landscape = false }, modifier = modifier)
        return
    }

    val current = track
    // False when there is no track.
    val favorite = current != null && current.id in favoriteIds
    // Does nothing without a track. The trailing Unit gives the lambda the type () -> Unit,
    // because `current?.let` alone would return Unit?.
    val toggleFavorite = { current?.let { viewModel.toggleFavorite(it.id) }; Unit }

    Box(modifier.background(Color.Black)) {
        AlbumBlurBackground(
            artworkUrl = current?.artworkUrl,
            palette = palette,
            modifier = Modifier.fillMaxSize(),
        )
        // The handler is remembered once with the three state holders, and the pointerInput key is
        // Unit, so gesture detection is never restarted; the handler writes straight into those
        // holders.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .pointerInput(Unit, remember { SwipeGuardHandler(swipeGuardMs, interactionTick, controlsVisible) }),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "收起", tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // Each page has its own 全屏播放 entry.
                TextButton(onClick = { landscape = true }) {
                    // Two separate label instances, chosen by the page that is showing.
                    if (showLyrics) ComposableSingletonsFullPlayerScreen.fullscreenLabelLyrics()
                    else ComposableSingletonsFullPlayerScreen.fullscreenLabelCover()
                }
            }
            if (showLyrics) {
                TrackTitle(
                    current, favorite, toggleFavorite, showCover = true,
                    // The focus box settles just below this header.
                    modifier = Modifier.onGloballyPositioned { topBarBottomPx = it.boundsInRoot().bottom },
                )
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // A timeline with lines wins even while loading; the dots show only when
                        // there are no lines and loading is in progress. A line click seeks to the
                        // line's start and bumps interactionTick, which restarts the hide
                        // countdown. A long press stores the request and grows the focus to 1.
                        // Automatic scrolling pauses while a swipe is recent or while a focus is
                        // active.
                        timeline != null && timeline.size > 0 -> LyricsView(
                            timeline = timeline,
                            positionMs = positionMs,
                            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                            onLineClick = { line ->
                                viewModel.seekTo(line.startMs)
                                interactionTick.intValue++
                            },
                            onLineLongPress = { line, press, rowRect ->
                                focusRequest = LyricFocusRequest(line, press, rowRect)
                                scope.launch { focusProgress.animateTo(1f, tween(900)) }
                            },
                            scrollPaused = userScrolled || focusRequest != null,
                            focusProgress = focusProgress.value,
                        )
                        lyricsLoading -> LyricWaitingDots(Modifier.padding(horizontal = 24.dp))
                        else -> Text(
                            "暂无歌词",
                            color = Color.White.copy(0.5f),
                            fontSize = 16.sp,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
            } else {
                // The queue and its index are read here, so the cover page recomposes when either
                // one changes.
                CoverSwipe(viewModel, queue.value, queueIndex.value, current, Modifier.weight(1f).fillMaxWidth())
                TrackTitle(current, favorite, toggleFavorite, showCover = false)
            }
            AnimatedVisibility(visible = controlsVisible.value) {
                Column {
                    // Before the player reports a duration (0), the bar falls back to the track's
                    // own durationMs, for example 215000, and then to 0.
                    SeekBar(positionMs, durationMs.takeIf { it > 0 } ?: current?.durationMs ?: 0L, viewModel::seekTo)
                    TransportRow(viewModel, isPlaying, shuffle, repeat)
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Switches between the cover and lyrics pages. It does not touch the queue
                        // or focus flags.
                        IconButton(onClick = { showLyrics = !showLyrics }) {
                            Icon(
                                Icons.Rounded.Lyrics, contentDescription = "歌词",
                                tint = if (showLyrics) YunoAccent else Color.White.copy(0.7f),
                            )
                        }
                        IconButton(onClick = { showQueue = true }) {
                            Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = "播放队列", tint = Color.White.copy(0.7f))
                        }
                    }
                }
            }
        }
        // Drawn after the main column, so the queue covers the controls. The focus overlay comes
        // last and sits above everything; it stays composed even with no request and uses `active`
        // to tell.
        if (showQueue) QueuePanel(viewModel, queue, queueIndex, onDismiss = { showQueue = false })
        LyricFocusOverlay(
            timeline = timeline,
            request = focusRequest,
            progress = focusProgress.value,
            topBarBottomPx = topBarBottomPx,
            positionMs = positionMs,
            active = focusRequest != null,
            onDismiss = { dismissFocus() },
            accentColor = palette.vibrant,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * The queue's neighbours around the current cover; a horizontal swipe slides them and, past the
 * threshold, changes track (CoverFlowDragHandler).
 */
@Composable
private fun CoverSwipe(vm: PlayerViewModel, queue: List<Track>, index: Int, track: Track?, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The strip's fractional position: a whole number n centres queue item n, and values in
    // between are mid-slide.
    val floatIndex = remember { Animatable(index.toFloat()) }
    // Shared with the drag handler. The stranded check below treats 0 as "no drag in progress".
    val dragAccum = remember { mutableFloatStateOf(0f) }
    // Restarts on each index change: the strip snaps to the new index without animating, and the
    // old watcher is cancelled.
    LaunchedEffect(index) {
        floatIndex.snapTo(index.toFloat())
        // A swipe past either end changes no track (previous restarts the first one), so once the
        // slide has settled and the index stayed, the cover slides back.
        snapshotFlow { !floatIndex.isRunning && dragAccum.floatValue == 0f && abs(floatIndex.value - index) > 0.99f }
            .collect { stranded ->
                if (stranded) {
                    delay(800)
                    floatIndex.animateTo(index.toFloat(), tween(300))
                }
            }
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The smaller of width minus 48dp and height minus 24dp, never negative. For example, a
        // 360×500dp box gives 312dp.
        val coverSize = minOf(maxWidth - 48.dp, maxHeight - 24.dp).coerceAtLeast(0.dp)
        val coverPx = with(density) { coverSize.toPx() }
        // One cover plus a 24dp gap, so a neighbour one index away sits exactly one step to the
        // side.
        val stepPx = coverPx + with(density) { 24.dp.toPx() }
        // Rebuilt when index or cover size changes, because it captures both. The pointerInput
        // below uses the same keys, so detection restarts with the new handler.
        val handler = remember(index, coverPx) { CoverFlowDragHandler(dragAccum, scope, floatIndex, index, vm, coverPx) }
        Box(Modifier.fillMaxSize().pointerInput(index, coverPx, handler))
        // With no queue entry at index (for example index -1 or an empty queue), only the current
        // track's cover is shown and nothing slides. If the track is null too, nothing is drawn.
        if (queue.getOrNull(index) == null) {
            if (track != null) Cover(track.artworkUrl, Modifier.size(coverSize))
        } else {
            // Only the previous, current and next covers are composed. Neighbours past either end
            // of the queue are skipped.
            for (s in index - 1..index + 1) {
                val t = queue.getOrNull(s) ?: continue
                Cover(
                    t.artworkUrl,
                    Modifier.size(coverSize).graphicsLayer {
                        // For example, floatIndex 4.5 and s = 5 give d = 0.5: the cover shifts
                        // half a step and scales to 0.94. The shrink stops at 12% once d reaches
                        // 1.
                        val d = s - floatIndex.value
                        translationX = d * stepPx
                        val scale = 1f - 0.12f * abs(d).coerceAtMost(1f)
                        scaleX = scale
                        scaleY = scale
                    },
                )
            }
        }
    }
}

@Composable
private fun Cover(url: String, modifier: Modifier) {
    // Crops the image to fill the given size, with 18dp rounded corners.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun TrackTitle(
    track: Track?,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    showCover: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The small cover is shown only on the lyrics page, and only when there is a track.
        if (showCover && track != null) {
            Cover(track.artworkUrl, Modifier.size(56.dp))
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                track?.title.orEmpty(),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                track?.artist.orEmpty(),
                color = Color.White.copy(0.62f),
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = if (favorite) "取消收藏" else "收藏",
                tint = if (favorite) YunoAccent else Color.White,
            )
        }
    }
}

/**
 * The thumb follows the finger while dragging; the seek happens once, on release.
 */
@Composable
private fun SeekBar(positionMs: State<Long>, durationMs: Long, onSeek: (Long) -> Unit) {
    // Holds the slider fraction while a finger is on the thumb, and null otherwise, so position
    // ticks cannot move the thumb during a drag.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val position = positionMs.value
    // For example, position 60000 of 240000 gives 0.25. A duration of 0 gives 0 without dividing,
    // and a position past the duration is clamped to 1.
    val fraction = dragging ?: if (durationMs > 0) (position.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        // When the drag ends, the stored fraction times the duration is the seek target (0.5 of
        // 240000 gives 120000), and dragging is cleared afterwards.
        Slider(
            value = fraction,
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { onSeek((it * durationMs).toLong()) }
                dragging = null
            },
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.White.copy(0.2f),
            ),
        )
        Row(Modifier.fillMaxWidth()) {
            // During a drag this shows the dragged time rather than the playback position.
            Text(formatDuration((fraction * durationMs).toLong()), color = Color.White.copy(0.6f), fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(formatDuration(durationMs), color = Color.White.copy(0.6f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun TransportRow(vm: PlayerViewModel, isPlaying: Boolean, shuffle: Boolean, repeat: RepeatMode) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = vm::toggleShuffle) {
            Icon(
                Icons.Rounded.Shuffle, contentDescription = "随机播放",
                tint = if (shuffle) YunoAccent else Color.White.copy(0.6f),
            )
        }
        IconButton(onClick = vm::previous, modifier = Modifier.size(56.dp)) {
            Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首", modifier = Modifier.size(36.dp), tint = Color.White)
        }
        IconButton(onClick = vm::togglePlayPause, modifier = Modifier.size(72.dp)) {
            Icon(
                if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                modifier = Modifier.size(52.dp),
                tint = Color.White,
            )
        }
        IconButton(onClick = vm::next, modifier = Modifier.size(56.dp)) {
            Icon(Icons.Rounded.SkipNext, contentDescription = "下一首", modifier = Modifier.size(36.dp), tint = Color.White)
        }
        // OFF → ALL → ONE → OFF, as PlaybackController.cycleRepeat steps it.
        IconButton(onClick = vm::cycleRepeat) {
            // Only ONE gets its own icon. OFF is shown by the dimmed tint.
            Icon(
                if (repeat == RepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                contentDescription = when (repeat) {
                    RepeatMode.OFF -> "循环关闭"
                    RepeatMode.ALL -> "列表循环"
                    RepeatMode.ONE -> "单曲循环"
                },
                tint = if (repeat == RepeatMode.OFF) Color.White.copy(0.6f) else YunoAccent,
            )
        }
    }
}

/**
 * 队列浮层：点按某首即从它播放，长按后拖动排序，右侧按钮移出队列；点浮层外收起。
 */
@Composable
private fun QueuePanel(
    vm: PlayerViewModel,
    queue: State<List<Track>>,
    queueIndex: State<Int>,
    onDismiss: () -> Unit,
) {
    // -1 means no row is being dragged. These holders, like the drag offset and measured row
    // height below, are shared with QueueItemContent.
    val draggingIndex = remember { mutableIntStateOf(-1) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    val rowHeightPx = remember { mutableFloatStateOf(0f) }
    val items = queue.value
    // Keys follow the tracks; a track queued twice gets its occurrence number added.
    val keys = remember(items) {
        val seen = HashMap<String, Int>()
        items.map { t ->
            val n = (seen[t.id] ?: 0) + 1
            seen[t.id] = n
            if (n == 1) t.id else "${t.id}#$n"
        }
    }
    // Gets both the list snapshot and the State, along with the drag holders and the queue index.
    val content = QueueItemContent(items, queue, vm, draggingIndex, dragOffsetY, rowHeightPx, queueIndex)
    // A tap anywhere on the dimmed backdrop calls onDismiss.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
    ) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color(0xF2141420))
                .pointerInput(Unit, QueueTapHandler)
                .navigationBarsPadding(),
        ) {
            Text(
                "播放队列",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 24.dp, top = 20.dp, bottom = 8.dp),
            )
            // weight(1f) lets the list fill the panel below the title.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // QueueItemKey maps each index to the precomputed key at that position.
                items(
                    items.size,
                    key = QueueItemKey({ i, _ -> keys[i] }, items),
                    contentType = QueueItemContentType(items),
                ) { i -> content(this, i) }
            }
        }
    }
}
