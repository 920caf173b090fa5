/*
 * Renders a playlist's detail page from the state that PlaylistDetailViewModel exposes: a
 * background tinted by the artwork palette, a back button, a header with the artwork and a glass
 * info card, two playback pills, and then a loading, error, empty or track-list section. The outer
 * Box registers itself as the haze source, and the same HazeState goes to every glass element so
 * each one blurs whatever is drawn behind it. Button presses and row taps go straight to
 * view-model methods, and the screen only reads state, never writes it.
 */
package com.dralerix.yuno.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.ArtworkImage
import com.dralerix.yuno.core.ui.component.GlassIconButton
import com.dralerix.yuno.core.ui.component.YunoLoadingCircle
import com.dralerix.yuno.core.ui.component.rememberArtworkPalette
import com.dralerix.yuno.core.ui.component.rememberLiquidGlassStyle
import com.dralerix.yuno.core.ui.theme.YunoInk
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.hazeGlass
import dev.chrisbanes.haze.hazeSource

@Composable
fun PlaylistDetailScreen(
    vm: PlaylistDetailViewModel,
    onBack: () -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only recomposes from
    // state changes while it is visible.
    val uiState by vm.state.collectAsStateWithLifecycle()
    val detail = uiState.detail
    val artworkUrl = detail?.playlist?.artworkUrl
    // artworkUrl is null until detail loads, and the palette is still asked for it so the gradient
    // below always has a dominant colour.
    val palette = rememberArtworkPalette(artworkUrl)

    // hazeSource on the outermost Box makes the gradient and the whole scrolling list the backdrop
    // that the glass card, pills and back button sample.
    Box(modifier = modifier.fillMaxSize().hazeSource(hazeState)) {
        // Declared before the LazyColumn so it draws behind it, fading from the dominant artwork
        // colour at 38% alpha into YunoInk.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(palette.dominant.copy(alpha = 0.38f), YunoInk)),
            ),
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 140.dp),
        ) {
            // The header items use fixed string keys, which cannot collide with the track keys
            // because those always contain an index and a hyphen.
            item(key = "back") { PldBackRow(onBack = onBack, hazeState = hazeState) }
            item(key = "head") {
                PldHeadSection(
                    artworkUrl = artworkUrl.orEmpty(),
                    title = detail?.playlist?.name.orEmpty(),
                    curator = detail?.playlist?.curator.orEmpty(),
                    meta = buildPlaylistMeta(uiState),
                    hazeState = hazeState,
                )
            }
            item(key = "actions") { PldActionRow(vm = vm, hazeState = hazeState) }

            when {
                // Branch order matters: loading wins even when an error or detail is also set, and
                // an error is shown ahead of any detail. If detail is null with no error and no
                // loading, nothing is added below the actions.
                uiState.loading -> item(key = "loading") { PldLoading() }
                uiState.error != null -> item(key = "error") {
                    PldHintText(uiState.error.orEmpty())
                }
                detail != null && detail.tracks.isEmpty() -> item(key = "empty") {
                    // Shown only when detail has loaded but holds zero tracks.
                    PldHintText("该歌单暂无可播放音轨。")
                }
                // A playlist may hold a track twice, and LazyColumn throws on duplicate keys, so
                // the position is part of the key.
                detail != null -> itemsIndexed(detail.tracks, key = { i, t -> "$i-${t.id}" }) { i, track ->
                    TrackRow(model = vm, index = i, track = track)
                }
            }
        }
    }
}

// ── Back row ────────────────────────────────────────────────────────

@Composable
private fun PldBackRow(onBack: () -> Unit, hazeState: HazeState) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 14.dp, top = 12.dp),
    ) {
        // This is a glass button, so it needs the same HazeState as the source Box to blur the
        // content scrolling under it.
        GlassIconButton(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            onClick = onBack,
            hazeState = hazeState,
        )
    }
}

// ── Header ──────────────────────────────────────────────────────────

@Composable
private fun PldHeadSection(artworkUrl: String, title: String, curator: String, meta: String, hazeState: HazeState) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ArtworkImage(
            url = artworkUrl,
            modifier = Modifier.size(204.dp).shadow(26.dp, RoundedCornerShape(26.dp),
                ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.6f)),
            shape = RoundedCornerShape(26.dp),
        )
        Spacer(Modifier.height(30.dp))

        // The remembered style uses the same 26 dp radius as the artwork, which keeps the card and
        // cover corners matched.
        val glassStyle = rememberLiquidGlassStyle(shape = RoundedCornerShape(26.dp))
        // hazeGlass comes before padding, so the glass covers the whole card including its inner
        // padding.
        Column(
            modifier = Modifier.fillMaxWidth()
                .hazeGlass(input = HazeInput.Backdrop(hazeState), style = glassStyle)
                .padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            Text(
                text = title, modifier = Modifier.fillMaxWidth(),
                color = Color.White, fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Each optional line adds its own spacer only when it is shown, so a missing curator
            // or meta leaves no stray gap.
            if (curator.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = curator, modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.72f), fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    textAlign = TextAlign.Center,
                )
            }
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = meta, modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.45f), fontSize = MaterialTheme.typography.bodySmall.fontSize,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// ── Action buttons ──────────────────────────────────────────────────

@Composable
private fun PldActionRow(vm: PlaylistDetailViewModel, hazeState: HazeState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The false argument is passed for play-all and true for the shuffle pill. weight(1f) on
        // both splits the row width equally after the 12 dp gap.
        PldPillAction("播放全部", Icons.Rounded.PlayArrow, { vm.playAll(false) }, hazeState, Modifier.weight(1f))
        PldPillAction("随机播放", Icons.Rounded.Shuffle, { vm.playAll(true) }, hazeState, Modifier.weight(1f))
    }
}

@Composable
private fun PldPillAction(
    text: String, icon: ImageVector, onClick: () -> Unit,
    hazeState: HazeState, modifier: Modifier = Modifier,
) {
    // A 999 dp radius exceeds half the 46 dp height, so the corners clamp into fully round capsule
    // ends.
    val shape = RoundedCornerShape(999.dp)
    val style = rememberLiquidGlassStyle(shape = shape)
    // Glass is applied before clip and clickable, and the clip keeps the press ripple inside the
    // capsule shape.
    Row(
        modifier = modifier.height(46.dp)
            .hazeGlass(input = HazeInput.Backdrop(hazeState), style = style)
            .clip(shape).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no content description because the text label next to it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(7.dp))
        Text(
            text, color = Color.White, fontSize = MaterialTheme.typography.labelLarge.fontSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Helpers ─────────────────────────────────────────────────────────

private fun buildPlaylistMeta(state: PlaylistDetailUiState): String {
    val d = state.detail ?: return ""
    // The playlist's own trackCount wins when it is positive, otherwise the loaded list size is
    // used. For example, a trackCount of 50 with 20 loaded gives "50 首", a trackCount of 0 with 12
    // loaded gives "12 首", and both at zero give "", which the header hides.
    val count = if (d.playlist.trackCount > 0) d.playlist.trackCount else d.tracks.size
    return if (count > 0) "$count 首" else ""
}

@Composable
private fun PldLoading() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        YunoLoadingCircle()
        Text("正在加载…", color = YunoTextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PldHintText(text: String) {
    // Shared by the error branch and the empty-playlist branch, so both hints get the same centred
    // layout and 32 dp vertical padding.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = YunoTextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * 歌单曲目行：序号 + 封面 + 时长；点击以整张歌单为队列从这一首播放，长按加入队列 / 下一首播放。
 */
@Composable
private fun TrackRow(model: PlaylistDetailViewModel, index: Int, track: Track) {
    // The fully qualified name is required because this private function has the same name and
    // would otherwise call itself recursively.
    com.dralerix.yuno.core.ui.component.TrackRow(
        track = track,
        onClick = { model.playTrack(track) },
        modifier = Modifier.padding(horizontal = 12.dp),
        leadingIndex = index + 1,
        trailingText = formatDuration(track.durationMs),
        onAddToQueue = model::addToQueue,
        onPlayNext = model::playNext,
    )
}
