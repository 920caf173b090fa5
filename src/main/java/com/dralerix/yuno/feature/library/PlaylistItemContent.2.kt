package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralerix.yuno.core.model.Playlist

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onPlaylistClick: (Playlist) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val playlist = items[i]
        // The click passes on the playlist read at index i when this item was composed.
        PlaylistTile(playlist = playlist, onClick = { onPlaylistClick(playlist) })
    }
}
