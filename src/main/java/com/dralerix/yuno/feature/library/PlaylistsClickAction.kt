/*
 * Binds one playlist to a callback; invoking it, or calling perform, passes that playlist to
 * onPlaylistClick.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Playlist

class PlaylistsClickAction(
    val onPlaylistClick: (Playlist) -> Unit,
    val playlist: Playlist,
) : () -> Unit {
    fun perform() {
        onPlaylistClick.invoke(playlist)
    }

    override fun invoke() = perform()
}
