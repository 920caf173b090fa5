/*
 * Renders the home screen from the view model's state: one lazy vertical list under a collapsing
 * header whose collapse fraction comes from that list's scroll position. The list shows a loading
 * placeholder or an error with retry only while there are no sections, and then one item per home
 * section, chosen by its kind. Recent plays and playlists scroll sideways, while albums are laid
 * out as a two-column grid. Track taps go to the view model together with the whole shelf, and
 * album taps go to the caller's callback.
 */
package com.dralerix.yuno.feature.home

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.HomeSection
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.component.AlbumCard
import com.dralerix.yuno.core.ui.component.ArtworkImage
import com.dralerix.yuno.core.ui.component.CollapsingHeader
import com.dralerix.yuno.core.ui.component.GlassChip
import com.dralerix.yuno.core.ui.component.GlassSurface
import com.dralerix.yuno.core.ui.component.TrackCard
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onAlbumClick: (Album) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started
    // and resume afterwards.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // derivedStateOf recomputes only when the list's index or offset changes, and readers are
    // notified only when the resulting float differs.
    val scrollProgress by remember {
        derivedStateOf {
            // Past the first item the header counts as fully scrolled.
            val value = listState.firstVisibleItemScrollOffset + if (listState.firstVisibleItemIndex > 0) 420 else 0
            // For example, offset 150 on the first item gives 0.5, and offset 300 gives 1.0. On
            // the second item with offset 0 the sum is 420, giving 1.4, so the value is never
            // clamped to 1 here.
            value / 300f
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The progress is passed as a lambda, so the delegated state is read inside the header and
        // scrolling does not recompose the rest of HomeScreen.
        HomeHeader { scrollProgress }
        // weight(1f) gives the list all the height left under the header. The 180dp bottom padding
        // lets the last shelf scroll that far clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(bottom = 180.dp),
        ) {
            // The placeholder appears only on a load with nothing shown yet; reloading over
            // existing sections keeps them visible instead.
            if (state.loading && state.sections.isEmpty()) {
                item(key = "loading", content = ComposableSingletonsHomeScreen.loadingItem)
            }
            // An error replaces content only when there are no sections; with sections present,
            // the error is not shown at all.
            state.error
                ?.takeUnless { state.sections.isNotEmpty() }
                ?.let { error ->
                    item(key = "error") {
                        // Remembering the bound reference keyed on vm hands HomeError the same
                        // lambda across recompositions until vm changes.
                        val retry = remember(vm) { vm::refresh }
                        HomeError(message = error, onRetry = retry)
                    }
                }
            // Keys are built from section titles, so titles must be distinct, because a lazy list
            // does not accept two items with the same key.
            state.sections.forEach { section ->
                when (section) {
                    is HomeSection.RecentPlays ->
                        item(key = "shelf-${section.title}") {
                            // The view model is passed down so that each card can start playback
                            // itself.
                            RecentPlaysShelf(section, vm)
                        }
                    is HomeSection.AlbumsShelf ->
                        item(key = "shelf-${section.title}") {
                            AlbumsShelfSection(section, onAlbumClick)
                        }
                    is HomeSection.PlaylistsShelf ->
                        item(key = "shelf-${section.title}") {
                            PlaylistsShelfSection(section)
                        }
                }
            }
        }
    }
}

@Composable
private fun HomeHeader(scrollProvider: () -> Float) {
    CollapsingHeader(
        title = "主页",
        collapseFractionProvider = scrollProvider,
        modifier = Modifier.padding(horizontal = 20.dp),
    )
}

@Composable
private fun SectionTitle(value: String) {
    Text(
        text = value,
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
    )
}

@Composable
private fun RecentPlaysShelf(
    section: HomeSection.RecentPlays,
    model: HomeViewModel,
) {
    Column {
        SectionTitle(section.title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Track ids serve as keys, so a shelf must not hold the same id twice.
            items(
                section.tracks,
                key = { track -> track.id },
            ) { track ->
                RecentPlaysItem(track, model, section)
            }
        }
    }
}

/** 最近播放卡片：点击以整条货架为队列，从这一首开始播放。 */
@Composable
private fun RecentPlaysItem(
    track: Track,
    model: HomeViewModel,
    section: HomeSection.RecentPlays,
) {
    TrackCard(
        track = track,
        onClick = { model.playTrack(track, section.tracks) },
        modifier = Modifier.width(140.dp),
        coverSize = 140.dp,
    )
}

@Composable
private fun AlbumsShelfSection(
    section: HomeSection.AlbumsShelf,
    onAlbumClick: (Album) -> Unit,
) {
    Column {
        SectionTitle(section.title)
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // chunked(2) splits the albums into pairs; 5 albums give rows of 2, 2 and 1, and an
            // empty list gives only the title. Every card is composed at once inside this single
            // list item.
            section.albums.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { album ->
                        AlbumCard(
                            album = album,
                            onClick = { onAlbumClick(album) },
                            modifier = Modifier.width(150.dp),
                            coverSize = 150.dp,
                        )
                    }
                    // A lone card is paired with a blank of the same width, so an odd last row
                    // keeps the card in the left column, aligned with the full rows above it.
                    if (row.size == 1) {
                        Spacer(Modifier.width(150.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaylistsShelfSection(section: HomeSection.PlaylistsShelf) {
    Column {
        SectionTitle(section.title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Playlist ids are the keys here and must be unique within the shelf.
            items(
                section.playlists,
                key = { playlist -> playlist.id },
            ) { playlist -> PlaylistCard(playlist) }
        }
    }
}

/**
 * The cover is a fixed 150dp square, and each text line is cut to a single line.
 */
@Composable
fun PlaylistCard(playlist: Playlist) {
    Column(modifier = Modifier.width(150.dp)) {
        ArtworkImage(
            url = playlist.artworkUrl,
            modifier = Modifier
                .width(150.dp)
                .height(150.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = playlist.name,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // ifBlank covers both empty and whitespace-only curators, showing the fixed fallback label
        // instead.
        Text(
            text = playlist.curator.ifBlank { "编辑推荐" },
            color = YunoTextSecondary,
            fontSize = MaterialTheme.typography.bodySmall.fontSize,
            maxLines = 1,
        )
    }
}

@Composable
fun HomeLoading() {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Two fixed-height blank surfaces stand in for shelves while the first load is running.
        repeat(2) {
            GlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                shape = RoundedCornerShape(24.dp),
                elevation = 0.dp,
                content = ComposableSingletonsHomeScreen.emptySurfaceContent,
            )
        }
    }
}

/**
 * The retry chip only calls onRetry; HomeScreen passes the view model's refresh as that callback.
 */
@Composable
internal fun HomeError(message: String, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
        ) {
            Text(
                text = message,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            GlassChip(
                label = "重试",
                onClick = onRetry,
            )
        }
    }
}
