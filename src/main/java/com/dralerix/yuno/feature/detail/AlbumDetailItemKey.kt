/*
 * Turns an (index, track) key function into an index-only lookup by first reading the track from
 * items.
 */
package com.dralerix.yuno.feature.detail

import com.dralerix.yuno.core.model.Track

private class AlbumDetailItemKey(
    private val key: (index: Int, item: Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
