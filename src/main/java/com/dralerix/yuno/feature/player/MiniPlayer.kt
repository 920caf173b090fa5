/*
 * Renders a compact player bar for the current track, fed by flows from PlayerViewModel.
 * MiniPlayer draws nothing until trackFlow yields a track, then lays out a 64dp glass-backed bar
 * with artwork, title and artist, control buttons and a progress line. A vertical drag either
 * hands its running offset and a smoothed fling velocity to the caller, or, when no onDragEnd
 * callback is given, expands the player after an upward swipe past 120 px. Tapping the bar also
 * calls onExpand. Each child composable collects its own flows from the same view model.
 */
package com.dralerix.yuno.feature.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.dralerix.yuno.core.ui.component.rememberLiquidGlassStyle
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.hazeGlass

@Composable
fun MiniPlayer(
    vm: PlayerViewModel,
    onExpand: () -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
    onDragUpdate: ((Float) -> Unit)? = null,
    onDragEnd: ((flingVelocity: Float) -> Unit)? = null,
) {
    // The initial value is null, so the bar stays absent until the flow's first emission.
    val track by vm.trackFlow.collectAsStateWithLifecycle(initialValue = null)
    // With no track the composable returns early and emits no UI at all.
    val current = track ?: return
    val glassShape = RoundedCornerShape(26.dp)
    val glassStyle = rememberLiquidGlassStyle(glassShape)

    // The gesture coroutine restarts only when onExpand changes or onDragUpdate switches between
    // null and non-null; the values below live for one coroutine and are reset at each drag start.
    val dragModifier = Modifier.pointerInput(onExpand, onDragUpdate != null) {
        // Cumulative drag in pixels since drag start; upward movement makes it negative.
        var totalDrag = 0f
        var lastTime = 0L
        var velocity = 0f
        detectVerticalDragGestures(
            onDragStart = { totalDrag = 0f; lastTime = 0L; velocity = 0f },
            onDragEnd = {
                if (onDragEnd != null) {
                    // When the caller supplies onDragEnd, it alone decides the outcome: the 120 px
                    // threshold and onExpand are not used on this path.
                    onDragEnd(velocity)
                } else if (totalDrag < -120f) {
                    // Swipe up far enough expands the player
                    onExpand()
                }
            },
            onVerticalDrag = { change, dragAmount ->
                totalDrag += dragAmount
                if (lastTime > 0L) {
                    // The first event of a drag only records its time, since lastTime is still 0.
                    // A zero dt is skipped to avoid dividing by zero. Smoothing keeps 60% of the
                    // old value and takes 40% of the new one: a drag of -20 px over 16 ms is -1250
                    // px/s, so starting from 0 the velocity becomes -500.
                    val dt = (change.uptimeMillis - lastTime)
                    // Smoothed velocity in px/s
                    if (dt > 0L) velocity = velocity * 0.6f + (dragAmount / dt) * 1000f * 0.4f
                }
                lastTime = change.uptimeMillis
                onDragUpdate?.invoke(totalDrag)
            },
        )
    }

    // The drag detector sits before clickable in the chain, and both use the clipped rounded area.
    // A tap that never moves past touch slop is not taken as a drag, so it still reaches onExpand.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 6.dp)
            .height(64.dp)
            .hazeGlass(
                input = HazeInput.Backdrop(hazeState),
                style = glassStyle,
            )
            .clip(glassShape)
            .then(dragModifier)
            .clickable(onClick = onExpand),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The artwork has no content description because the title and artist text beside it
            // carry the information.
            AsyncImage(
                model = current.artworkUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(11.dp)),
            )

            Spacer(Modifier.width(11.dp))

            // weight(1f) gives the text the width left between the artwork and the buttons, so
            // long titles are cut short with an ellipsis instead of pushing the buttons out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = current.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = current.artist,
                    color = YunoTextSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            MiniControlButtons(vm = vm)
        }

        // Drawn on top of the Row at the bottom edge, inset 24dp so the line stays clear of the
        // rounded corners.
        MiniProgressLine(
            vm = vm,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
        )
    }
}

@Composable
private fun MiniControlButtons(vm: PlayerViewModel) {
    // Defaults to false, so the play icon shows until the first emission.
    val isPlaying by vm.isPlayingFlow.collectAsStateWithLifecycle(initialValue = false)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable { vm.togglePlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (isPlaying) "\u6682\u505c" else "\u64ad\u653e",
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable { vm.next() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.FastForward,
                contentDescription = "\u4e0b\u4e00\u9996",
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun MiniProgressLine(vm: PlayerViewModel, modifier: Modifier = Modifier) {
    val position by vm.positionMsFlow.collectAsStateWithLifecycle(initialValue = 0L)
    val duration by vm.durationMsFlow.collectAsStateWithLifecycle(initialValue = 0L)
    // Fraction played. For example, 30000 ms of 120000 ms gives 0.25. A duration of 0 gives 0
    // rather than dividing by zero, and coerceIn caps the value at 1 if the position runs past the
    // duration.
    val progress = if (duration > 0) (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f) else 0f

    // The canvas is 7dp tall, but the line fills only its bottom 2dp.
    Canvas(modifier = modifier.height(7.dp)) {
        val trackH = 2.dp.toPx()
        val topY = size.height - trackH
        val rr = CornerRadius(trackH / 2f)

        // The background track spans the full width in faint white.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.16f),
            topLeft = Offset(0f, topY),
            size = Size(size.width, trackH),
            cornerRadius = rr,
        )
        // The filled part's width scales with progress; at 0 it is a zero-width rectangle, so only
        // the background shows.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.85f),
            topLeft = Offset(0f, topY),
            size = Size(size.width * progress, trackH),
            cornerRadius = rr,
        )
    }
}
