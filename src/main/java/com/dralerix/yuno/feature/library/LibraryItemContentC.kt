package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralerix.yuno.core.model.Track

internal class LibraryItemContentC(
    private val items: List<Track>,
    private val vm: LibraryViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * No UI state is read here, so favorites changes never recompose these rows on their own.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val onToggleFav = remember(vm, track) { ToggleFavorite15Action(vm, track) }
        val onPlayTrack = remember(vm, track) { PlaySong15Action(vm, track) }
        val onAddToQueue = remember(vm) { AddToQueue15Action(vm) }
        val onPlayNext = remember(vm) { PlayNext15Action(vm) }
        // Every row in this list is drawn as a favorite.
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
