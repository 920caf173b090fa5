package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Playlist

/**
 * Gives every playlist the same null key, whatever the playlist holds.
 */
object PlaylistNullKey : (Playlist) -> Any? {
    override fun invoke(item: Playlist): Nothing? = null
}
