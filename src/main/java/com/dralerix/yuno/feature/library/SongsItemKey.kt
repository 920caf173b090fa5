/*
 * Resolves the track at the index and forwards both to key to produce the row key.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Track

internal class SongsItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
