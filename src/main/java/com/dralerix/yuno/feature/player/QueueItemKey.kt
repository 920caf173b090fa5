/*
 * Builds a lazy-list key for each position by passing the index and its track to key.
 */
package com.dralerix.yuno.feature.player

import com.dralerix.yuno.core.model.Track

class QueueItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
