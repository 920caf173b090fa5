/*
 * Renders an album's detail page from the state flow of AlbumDetailViewModel. AlbumDetailScreen
 * collects that state, takes a colour palette from the album artwork and draws it as a gradient
 * behind a LazyColumn. The column holds a back row, a header, an action row, and then a loading
 * spinner, an error message or the track list. The whole page is a haze source, so every glass
 * button and card reads its blurred backdrop through the one shared HazeState. Taps go straight to
 * view model methods, and buildMeta and formatDuration are pure helpers that build display
 * strings.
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.dralerix.yuno.core.ui.component.GlassIconButton
import com.dralerix.yuno.core.ui.component.ArtworkImage
import com.dralerix.yuno.core.ui.component.YunoLoadingCircle
import com.dralerix.yuno.core.ui.component.rememberArtworkPalette
import com.dralerix.yuno.core.ui.component.rememberLiquidGlassStyle
import com.dralerix.yuno.core.ui.theme.YunoInk
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.hazeGlass
import dev.chrisbanes.haze.hazeSource

/**
 * 专辑详情页。
 *
 * 背景：由取色 palette 驱动的纵向渐变；
 * 头部：居中大封面 + 专辑名 + 艺人 + meta 行；
 * 动作：「播放全部」/「随机播放」药丸按钮 + 「加入」图标按钮；
 * 之后是加载中、错误提示或曲目列表。
 */
@Composable
fun AlbumDetailScreen(
    vm: AlbumDetailViewModel,
    onBack: () -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition of everything that reads uiState.
    val uiState by vm.state.collectAsStateWithLifecycle()
    // detail is null until data arrives or after a failure, so every read below goes through safe
    // calls.
    val detail = uiState.detail

    // 专辑取色驱动背景渐变。
    val palette = rememberArtworkPalette(detail?.album?.artworkUrl)

    // 整页标记为 hazeState 的采样源，供玻璃层模糊背景。
    Box(
        modifier = modifier
            .fillMaxSize()
            .hazeSource(hazeState),
    ) {
        // The gradient runs from the palette's dominant colour at 38% alpha down to YunoInk. It is
        // drawn first, under the list, and sits inside the hazeSource box, so the glass layers
        // blur it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(palette.dominant.copy(alpha = 0.38f), YunoInk),
                    ),
                ),
        )

        // The 140dp bottom content padding adds empty space after the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 140.dp),
        ) {
            // Fixed string keys keep these three header items stable when the rows below them
            // change.
            item(key = "back") { BackRow(onBack, hazeState) }
            item(key = "head") {
                // The header is composed even while detail is null, with empty strings, and
                // buildMeta then returns an empty meta line.
                HeadSection(
                    artworkUrl = detail?.album?.artworkUrl.orEmpty(),
                    title = detail?.album?.title.orEmpty(),
                    artist = detail?.album?.artist.orEmpty(),
                    meta = buildMeta(uiState),
                    hazeState = hazeState,
                )
            }
            item(key = "actions") { ActionRow(vm, hazeState) }

            when {
                // Branch order sets priority: loading hides everything else, and an error hides
                // tracks. If the state is not loading, has no error and has no detail, nothing
                // follows the action row.
                uiState.loading -> item(key = "loading") { AlbumLoading() }
                // This branch only runs when error is non-null. The elvis fallback only satisfies
                // the type checker.
                uiState.error != null -> item(key = "error") { HintText(uiState.error ?: "") }
                // Track ids are used as keys, so they must be unique within the album, because
                // LazyColumn rejects duplicate keys.
                detail != null -> itemsIndexed(
                    items = detail.tracks,
                    key = { _, track -> track.id },
                ) { index, track ->
                    TrackRow(
                        index = index,
                        track = track,
                        model = vm,
                    )
                }
            }
        }
    }
}

/** 返回按钮行。 */
@Composable
private fun BackRow(onBack: () -> Unit, hazeState: HazeState) {
    // statusBarsPadding moves the back button below the status bar before the 12dp top padding is
    // applied.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 14.dp, top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        GlassIconButton(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            onClick = onBack,
            hazeState = hazeState,
        )
    }
}

/**
 * 头部：大封面（204dp，圆角 26，阴影）+ 玻璃卡片中的专辑名、艺人、meta。
 */
@Composable
private fun HeadSection(
    artworkUrl: String,
    title: String,
    artist: String,
    meta: String,
    hazeState: HazeState,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val coverShape = RoundedCornerShape(26.dp)
        // The shadow uses clip = false so it spreads beyond the 204dp square, while ArtworkImage
        // clips the picture itself with the same 26dp shape.
        ArtworkImage(
            url = artworkUrl,
            modifier = Modifier
                .size(204.dp)
                .shadow(
                    elevation = 26.dp,
                    shape = coverShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.6f),
                ),
            shape = coverShape,
        )
        Spacer(Modifier.height(30.dp))

        val itemShape = RoundedCornerShape(26.dp)
        // The glass style is remembered per shape. hazeGlass then samples the page backdrop
        // registered by hazeSource through the same hazeState.
        val style = rememberLiquidGlassStyle(itemShape)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .hazeGlass(input = HazeInput.Backdrop(hazeState), style = style)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the title is limited, to two lines with an ellipsis. The artist and meta texts
            // wrap freely.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = artist,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = meta,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 动作行：播放全部 / 随机播放 / 加入。 */
@Composable
private fun ActionRow(
    vm: AlbumDetailViewModel,
    hazeState: HazeState,
) {
    // The two weighted pills split whatever width the 46dp icon button and the two 12dp gaps
    // leave. For example, a 360dp screen minus 40dp padding leaves 320dp, minus 46 and 24 leaves
    // 250dp, so each pill is 125dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 播放全部：按顺序
        PillAction(
            text = "播放全部",
            icon = Icons.Rounded.PlayArrow,
            onClick = { vm.playAll(false) },
            hazeState = hazeState,
            modifier = Modifier.weight(1f),
        )
        // 随机播放：打乱顺序
        PillAction(
            text = "随机播放",
            icon = Icons.Rounded.Shuffle,
            onClick = { vm.playAll(true) },
            hazeState = hazeState,
            modifier = Modifier.weight(1f),
        )
        // 加入资料库
        GlassIconButton(
            imageVector = Icons.Rounded.Add,
            onClick = { vm.addToLibrary() },
            hazeState = hazeState,
            size = 46.dp,
        )
    }
}

/** 玻璃药丸按钮：图标 + 文字。 */
@Composable
private fun PillAction(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // A 999dp radius is clamped to half the 46dp height, which gives a full capsule.
    val shape = RoundedCornerShape(999.dp)
    val style = rememberLiquidGlassStyle(shape)
    // hazeGlass comes before clip and clickable, so the press ripple is clipped to the capsule and
    // the touch area matches the row.
    Row(
        modifier = modifier
            .height(46.dp)
            .hazeGlass(input = HazeInput.Backdrop(hazeState), style = style)
            .clip(shape)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = text,
            color = Color.White,
            fontSize = MaterialTheme.typography.labelLarge.fontSize,
            fontWeight = FontWeight.SemiBold,

            )
    }
}

/** meta 行：年份 · 歌曲数 · 流派。 */
private fun buildMeta(state: AlbumDetailUiState): String {
    // There is no meta line without album data.
    val album = state.detail?.album ?: return ""
    // The year is the first four characters of releaseDate. For example, "2021-05-14" gives
    // "2021", while "" or "21" gives null and is dropped. The characters are not checked for
    // digits.
    val year = album.releaseDate.take(4).takeIf { it.length == 4 }
    // A count of 12 becomes "12 首". Zero or negative counts are omitted.
    val count = album.trackCount.takeIf { it > 0 }?.let { "$it 首" }
    val genre = album.genreName.takeIf { it.isNotBlank() }
    // listOfNotNull skips missing parts, so the result might read "2021 · 12 首 · Pop" or just
    // "Pop". If every part is missing, it is "".
    return listOfNotNull(year, count, genre).joinToString(" · ")
}

/** 加载占位（YunoLoadingCircle + 文案）。 */
@Composable
private fun AlbumLoading() {
    // The vertical padding gives the spinner and its label space below the action row while the
    // album loads.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        YunoLoadingCircle()
        Text(
            text = "正在加载…",
            color = YunoTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows a centered secondary-colour message. It is used here for the error text from the state.
 */
@Composable
private fun HintText(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = YunoTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * 专辑曲目行：序号 + 时长，不显示封面；点击以整张专辑为队列从这一首播放，长按加入队列 / 下一首播放。
 */
@Composable
private fun TrackRow(index: Int, track: Track, model: AlbumDetailViewModel) {
    // Keyed on model and track, so the play callback is rebuilt only when either changes.
    val onPlay = remember(model, track) { { model.playTrack(track) } }
    // The qualified name selects the shared TrackRow component rather than this file's private
    // wrapper of the same name. leadingIndex is one-based, so the first track shows 1. The queue
    // callbacks are bound references to the view model.
    com.dralerix.yuno.core.ui.component.TrackRow(
        track = track,
        onClick = onPlay,
        modifier = Modifier.padding(horizontal = 12.dp),
        leadingIndex = index + 1,
        leadingArtwork = false,
        trailingText = formatDuration(track.durationMs),
        onAddToQueue = model::addToQueue,
        onPlayNext = model::playNext,
    )
}

/** 时长毫秒 → `m:ss`。 */
internal fun formatDuration(ms: Long): String {
    // Integer division drops leftover milliseconds. For example, 185999 ms gives 185 s, which
    // becomes 3 min and 5 s, shown as "3:05".
    val totalSeconds = ms / 1000
    // Minutes are not split into hours, so 3900000 ms is shown as "65:00".
    val min = totalSeconds / 60
    val sec = totalSeconds % 60
    return "%d:%02d".format(min, sec)
}
