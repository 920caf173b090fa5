/*
 * Builds each row of a lazy list of tracks: the index picks a track, the favorites in the shared
 * UI state decide its heart flag, and SongRowWithHeart receives the track, the flag and four
 * remembered actions.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dralerix.yuno.core.model.Track

internal class SongsItemContent(
    private val items: List<Track>,
    private val vm: LibraryViewModel,
    private val state: State<LibraryUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Reading state.value inside the composable ties this row's recomposition to changes in
        // favorites.
        val isFav = state.value.favorites.contains(track.id)
        val onToggleFav = remember(vm, track) { SongsToggleFavoriteAction(vm, track) }
        val onPlayTrack = remember(vm, track) { SongsPlaySongAction(vm, track) }
        val onAddToQueue = remember(vm) { SongsAddToQueueAction(vm) }
        val onPlayNext = remember(vm) { SongsPlayNextAction(vm) }
        SongRowWithHeart(
            track = track,
            isFavorite = isFav,
            onToggleFavorite = onToggleFav,
            onClick = onPlayTrack,
            onAddToQueue = onAddToQueue,
            onPlayNext = onPlayNext,
        )
    }
}
