/*
 * Draws one playlist card for each lazy-list index, taken from a fixed list of playlists.
 */
package com.dralerix.yuno.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralerix.yuno.core.model.Playlist

private class PlaylistsShelfItem(
    private val items: List<Playlist>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must fall within items, or the list access throws.
        PlaylistCard(playlist = items[index])
    }
}
