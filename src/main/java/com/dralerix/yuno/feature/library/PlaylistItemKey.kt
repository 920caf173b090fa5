/*
 * Turns an item index into the key of the playlist at that position.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Playlist

class PlaylistItemKey(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
