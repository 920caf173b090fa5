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
        val onToggleFav = remember(vm, track) { { vm.toggleFavorite(track) } }
        val onPlayTrack = remember(vm, track) { { vm.playTrack(track) } }
        val onDetails = remember(vm) { { t: Track -> vm.openTrackDetails(t) } }
        val onMenu = remember(vm) { { t: Track -> vm.showTrackMenu(t) } }
        // Every row in this list is drawn as a favorite.
        SongRowWithHeart(
            track = track,
            isFavorite = true,
            onToggleFavorite = onToggleFav,
            onClick = onPlayTrack,
            onTrackDetails = onDetails,
            onMenuClick = onMenu,
        )
    }
}
