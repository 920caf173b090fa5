package com.dralerix.yuno.feature.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.AlbumCard
import com.dralerix.yuno.core.ui.component.ArtworkImage
import com.dralerix.yuno.core.ui.component.TrackRow
import com.dralerix.yuno.core.ui.component.YunoLoadingCircle
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary
import com.dralerix.yuno.feature.home.HomeError

import dev.chrisbanes.haze.HazeState

/**
 * 资料库页。
 *
 * 头部：标题 Yuno + 设置入口（打开设置 sheet）；其下是筛选 chips；
 * 之后是加载中、错误 + 重试，或按当前筛选显示的歌单、专辑与歌曲。
 */
@Composable
fun LibraryScreen(
    vm: LibraryViewModel,
    onAlbumClick: (Album) -> Unit,
    onPlaylistClick: (Playlist) -> Unit,
    hazeState: HazeState,
    onExportLog: () -> Unit,
    onLogout: () -> Unit,
) {
    // Kept as a State (not delegated): the chip and song row contents take the State itself and
    // read the selected filter and the favourites from it.
    val state = vm.state.collectAsStateWithLifecycle()
    val ui = state.value
    var showSettings by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 156.dp),
    ) {
        item(key = "header") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProvideTextStyle(MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)) {
                    ComposableSingletonsLibraryScreen.titleText()
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showSettings = true }) {
                    Icon(Icons.Rounded.Settings, contentDescription = "设置", tint = Color.White)
                }
            }
        }
        item(key = "filters") {
            val filters = LibraryFilter.entries
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val content = FilterItemContent(filters, vm, hazeState, state)
                items(
                    filters.size,
                    key = FilterItemKey(LibraryFilter::name, filters),
                    contentType = FilterItemContentType(FilterNullContentType, filters),
                ) { i -> content(this, i) }
            }
        }

        // The spinner shows only while there is no snapshot; the error only when nothing shows.
        if (ui.loading) item(key = "loading", content = ComposableSingletonsLibraryScreen.loadingItem)
        ui.error?.let { message ->
            item(key = "error") {
                HomeError(message, remember(vm) { LoadLibraryAction(vm) })
            }
        }

        val filter = ui.filter
        // 全部：歌单、专辑（横向一行）、歌曲依次排列。
        if (filter == LibraryFilter.ALL) {
            val playlists = ui.playlists
            if (playlists.isNotEmpty()) {
                item(key = "label-playlists", content = ComposableSingletonsLibraryScreen.playlistsLabelItem)
                items(
                    playlists.size,
                    key = ItemIndexedKeyLookup({ _, p -> "all-playlist-${(p as Playlist).id}" }, playlists),
                    contentType = ItemIndexedNullContentType(playlists),
                ) { i ->
                    val playlist = playlists[i]
                    PlaylistTile(playlist, remember(onPlaylistClick, playlist) { AllPlaylistsClickAction(onPlaylistClick, playlist) })
                }
            }
            val albums = ui.albums
            if (albums.isNotEmpty()) {
                item(key = "label-albums", content = ComposableSingletonsLibraryScreen.albumsLabelItem)
                item(key = "album-row") {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        val content = AlbumItemContent(albums, onAlbumClick)
                        items(
                            albums.size,
                            key = ItemKeyLookup({ (it as Album).id }, albums),
                            contentType = ItemContentTypeLookup(DefaultContentType, albums),
                        ) { i -> content(this, i) }
                    }
                }
            }
            val songs = ui.songs
            if (songs.isNotEmpty()) {
                item(key = "label-songs", content = ComposableSingletonsLibraryScreen.songsLabelItem)
                val content = AllSongsItemContent(songs, vm, state)
                items(
                    songs.size,
                    key = AllSongsItemKey({ _, t -> "song-${t.id}" }, songs),
                    contentType = AllSongsNullContentType(songs),
                ) { i -> content(this, i) }
            }
        }
        if (filter == LibraryFilter.SONGS) {
            val songs = ui.songs
            val content = SongsItemContent(songs, vm, state)
            items(
                songs.size,
                key = SongsItemKey({ _, t -> "song-${t.id}" }, songs),
                contentType = SongsNullContentType(songs),
            ) { i -> content(this, i) }
        }
        // 专辑：两列网格。
        if (filter == LibraryFilter.ALBUMS) {
            val rows = ui.albums.chunked(2)
            items(rows.size, key = { i -> "album-row-$i" }) { i ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    rows[i].forEach { album ->
                        AlbumCard(
                            album = album,
                            onClick = remember(onAlbumClick, album) { AlbumClickAction(onAlbumClick, album) },
                            modifier = Modifier.width(150.dp),
                            coverSize = 150.dp,
                        )
                    }
                    // An odd last row keeps its card in the left column.
                    if (rows[i].size == 1) Spacer(Modifier.width(150.dp))
                }
            }
        }
        if (filter == LibraryFilter.PLAYLISTS) {
            val playlists = ui.playlists
            val content = PlaylistItemContent(playlists, onPlaylistClick)
            items(
                playlists.size,
                key = PlaylistItemKey({ "playlist-${it.id}" }, playlists),
                contentType = PlaylistItemContentType(PlaylistNullContentType, playlists),
            ) { i -> content(this, i) }
        }
        // 本地收藏：只列出收藏里且在资料库歌曲中的歌。
        if (filter == LibraryFilter.FAVORITES) {
            val favorites = ui.favoriteSongs
            val content = FavoritesItemContent(favorites, vm)
            items(
                favorites.size,
                key = FavoritesItemKey({ "fav-${(it as Track).id}" }, favorites),
                contentType = FavoritesItemContentType(FavoritesNullContentType, favorites),
            ) { i -> content(this, i) }
        }
        item(key = "bottom", content = ComposableSingletonsLibraryScreen.bottomSpacerItem)
    }

    if (showSettings) {
        SettingsSheet(
            state = ui,
            onDismiss = { showSettings = false },
            onExportLog = onExportLog,
            onLogout = onLogout,
        )
    }
}

/** 分节标题（播放列表 / 专辑 / 歌曲）。 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 8.dp),
    )
}

/** 加载占位（YunoLoadingCircle + 文案）。 */
@Composable
fun LibraryLoading() {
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
 * 歌曲行：TrackRow 尾部加一颗红心。点击播放，红心切换本地收藏，长按菜单加入队列 / 下一首播放。
 */
@Composable
fun SongRowWithHeart(
    track: Track,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
    onAddToQueue: (Track) -> Unit,
    onPlayNext: (Track) -> Unit,
) {
    TrackRow(
        track = track,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
        trailing = {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = if (isFavorite) YunoAccent else YunoTextSecondary,
                )
            }
        },
        onAddToQueue = onAddToQueue,
        onPlayNext = onPlayNext,
    )
}

/** 歌单行：封面 + 名称 + 曲目数（没有时显示策展人）。 */
@Composable
fun PlaylistTile(playlist: Playlist, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtworkImage(
            url = playlist.artworkUrl,
            modifier = Modifier.size(56.dp),
            shape = RoundedCornerShape(12.dp),
            borderHighlight = false,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = playlist.name,
                color = Color.White,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = if (playlist.trackCount > 0) "${playlist.trackCount} 首" else playlist.curator,
                color = YunoTextSecondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                maxLines = 1,
            )
        }
    }
}

