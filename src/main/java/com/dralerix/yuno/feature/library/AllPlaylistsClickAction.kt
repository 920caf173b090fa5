package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Playlist

/**
 * Same shape as PlaylistsClickAction: it forwards the captured playlist to the callback.
 */
class AllPlaylistsClickAction(
    val onPlaylistClick: (Playlist) -> Unit,
    val playlist: Playlist,
) : () -> Unit {
    fun perform() {
        onPlaylistClick.invoke(playlist)
    }

    override fun invoke() = perform()
}
