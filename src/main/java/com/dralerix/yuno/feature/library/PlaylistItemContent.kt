/*
 * Draws the playlist at index i of items as a PlaylistTile inside a lazy list item.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralerix.yuno.core.model.Playlist

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onPlaylistClick: (Playlist) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val playlist = items[i]
        // The action is remembered per callback and playlist, so recompositions reuse it until
        // either one changes.
        PlaylistTile(playlist = playlist, onClick = remember(onPlaylistClick, playlist) { PlaylistsClickAction(onPlaylistClick, playlist) })
    }
}
