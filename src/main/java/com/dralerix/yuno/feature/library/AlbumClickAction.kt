/*
 * Binds one album to a callback; invoking it, or calling perform, passes that album on.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Album

class AlbumClickAction(
    val onAlbumClick: (Album) -> Unit,
    val album: Album,
) : () -> Unit {
    fun perform() {
        onAlbumClick.invoke(album)
    }

    override fun invoke() = perform()
}
