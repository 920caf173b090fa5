/*
 * Supplies the item body for the favorites list: it fetches the track at the index and passes it
 * to SongRowWithHeart with four remembered actions, always marking it favorite without reading any
 * state.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralerix.yuno.core.model.Track

internal class FavoritesItemContent(
    private val items: List<Track>,
    private val vm: LibraryViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Track actions are keyed on vm and track, while queue actions need only vm.
        val onToggleFav = remember(vm, track) { FavoritesToggleFavoriteAction(vm, track) }
        val onPlayTrack = remember(vm, track) { FavoritesPlaySongAction(vm, track) }
        val onAddToQueue = remember(vm) { FavoritesAddToQueueAction(vm) }
        val onPlayNext = remember(vm) { FavoritesPlayNextAction(vm) }
        SongRowWithHeart(
            track = track,
            isFavorite = true,
            onToggleFavorite = onToggleFav,
            onClick = onPlayTrack,
            onAddToQueue = onAddToQueue,
            onPlayNext = onPlayNext,
        )
    }
}
