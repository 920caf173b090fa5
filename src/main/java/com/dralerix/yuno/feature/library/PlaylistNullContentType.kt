package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Playlist

/**
 * Gives every playlist the same null content type, whatever the playlist holds.
 */
object PlaylistNullContentType : (Playlist) -> Any? {
    override fun invoke(item: Playlist): Nothing? = null
}
