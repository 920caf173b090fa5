/*
 * Builds the search screen from the view model's single state flow: a header, a text field that
 * sends every edit to onQueryChange, a row of tab chips that only switch state.tab, and one lazy
 * list. The list body is chosen by a when whose first matching branch wins, so a blank query, an
 * error or a first search hides any held results. The song, album and artist tabs each show one
 * category of the same held results, so switching tabs sends no new request.
 */
package com.dralerix.yuno.feature.search

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.ui.component.AlbumCard
import com.dralerix.yuno.core.ui.component.CollapsingHeader
import com.dralerix.yuno.core.ui.component.GlassChip
import com.dralerix.yuno.core.ui.component.YunoLoadingCircle
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

import dev.chrisbanes.haze.HazeState

/**
 * 搜索页：搜索框 + 歌曲/专辑/歌手三个标签 + 当前标签的结果列表。
 * 空查询、无结果、搜索失败各有各的提示。
 */
@Composable
fun SearchScreen(
    vm: SearchViewModel,
    onAlbumClick: (Album) -> Unit,
    hazeState: HazeState,
    modifier: Modifier = Modifier,
) {
    // Collected with lifecycle awareness, so updates stop while the screen is below started, and
    // each new state recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize()) {
        // The fraction provider always returns 0f, so nothing on this screen gives the header a
        // collapse value.
        CollapsingHeader(
            title = "搜索",
            collapseFractionProvider = { 0f },
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // The untrimmed text is passed on as typed; the view model trims it, waits 300 ms and
        // cancels the previous search on each change.
        SearchField(state.query, vm::onQueryChange)
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One chip per SearchTab entry, in declaration order; only one is selected because
            // each is compared against the single state.tab.
            SearchTab.entries.forEach { tab ->
                GlassChip(
                    label = tab.label,
                    onClick = { vm.setTab(tab) },
                    selected = state.tab == tab,
                    hazeState = hazeState,
                )
            }
        }
        // Weight 1 gives the list the height left after the header, field and chips, and the 180dp
        // bottom padding lets the last rows scroll clear of that strip.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 180.dp),
        ) {
            val results = state.results
            // Order matters: the blank query and the error win over whatever results are held, and
            // the spinner shows only while there is nothing to show yet.
            when {
                state.query.isBlank() -> item(key = "idle") { SearchHint("搜索歌曲、专辑或歌手") }
                state.error != null -> item(key = "error") { SearchHint("搜索失败", state.error) }
                // Worked case: the first search after a blank query shows the spinner because the
                // results were cleared. Typing more keeps the old results on screen while
                // searching is true, because the view model replaces them only when the new answer
                // or an error arrives.
                state.searching && results.isEmpty -> item(key = "searching") { SearchLoading() }
                else -> when (state.tab) {
                    SearchTab.SONGS -> {
                        val tracks = results.tracks
                        // With no tracks this hint is the only row, because items below is then
                        // called with a count of zero.
                        if (tracks.isEmpty()) item(key = "empty") { NoResults(state.tab) }
                        // Track ids are the keys, so they must not equal the fixed keys above.
                        val content = ResultTrackItem(tracks, vm, state)
                        // The content, key and content type helpers are built once outside items
                        // from the same tracks list and then looked up by index i, with the
                        // content run in the item's LazyItemScope.
                        items(
                            tracks.size,
                            key = ResultTrackKey({ it.id }, tracks),
                            contentType = ResultTrackContentType(ResultTrackContentTypeDefault, tracks),
                        ) { i -> content(this, i) }
                    }
                    SearchTab.ALBUMS -> {
                        if (results.albums.isEmpty()) item(key = "empty") { NoResults(state.tab) }
                        // Two cards a row, like the home shelves; a row is keyed by its first album.
                        val rows = results.albums.chunked(2)
                        // Example: five albums give rows of sizes 2, 2 and 1, keyed "albums-" plus
                        // the first, third and fifth album ids; the prefix keeps these keys apart
                        // from "empty" and the other fixed keys.
                        items(rows.size, key = { i -> "albums-" + rows[i].first().id }) { i ->
                            AlbumPair(rows[i], onAlbumClick)
                        }
                    }
                    SearchTab.ARTISTS -> {
                        val artists = results.artists
                        if (artists.isEmpty()) item(key = "empty") { NoResults(state.tab) }
                        // As with songs, the artist content is built once and called per index; it
                        // gets the view model but not the whole state.
                        val content = ResultArtistItem(artists, vm)
                        items(
                            artists.size,
                            key = ResultArtistKey({ it.id }, artists),
                            contentType = ResultArtistContentType(ResultArtistContentTypeDefault, artists),
                        ) { i -> content(this, i) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    // The field shows state.query and holds no text of its own, so each edit appears only after it
    // passes through onQueryChange.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        placeholder = { Text("歌曲、专辑、歌手", color = YunoTextSecondary) },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, tint = YunoTextSecondary) },
        // The clear button shows only when there is something to clear.
        trailingIcon = if (query.isEmpty()) null else {
            {
                // An empty string takes the view model's blank path, which cancels any pending
                // search and clears results and error, so the idle hint returns.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Rounded.Close, contentDescription = "清除", tint = YunoTextSecondary)
                }
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        shape = RoundedCornerShape(18.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color.White.copy(alpha = 0.08f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.08f),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            cursorColor = YunoAccent,
        ),
    )
}

@Composable
private fun AlbumPair(row: List<Album>, onAlbumClick: (Album) -> Unit) {
    // SpaceBetween pushes two 150dp cards to the two edges of the padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 9.dp),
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
        // A lone card in the last row stays at the start, under the left column.
        if (row.size == 1) Spacer(Modifier.width(150.dp))
    }
}

@Composable
private fun NoResults(tab: SearchTab) {
    // The tab label is placed in the message, so each tab gets its own wording from SearchTab.
    SearchHint("没有找到相关${tab.label}", "换个关键词试试")
}

@Composable
private fun SearchLoading() {
    // A centred spinner over a short caption, shown only while a search runs and no results are
    // held yet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        YunoLoadingCircle()
        Text(
            text = "正在搜索…",
            color = YunoTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Centered message, with an optional smaller line under it. */
@Composable
private fun SearchHint(text: String, detail: String? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The smaller line and the 6dp gap above it are drawn only when a detail is given, as for
        // the error text or NoResults.
        if (detail != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = detail,
                color = YunoTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
