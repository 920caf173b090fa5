/*
 * Converts a per-track key lambda into an index-based key lookup over the captured track list.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Track

class ResultTrackKey(
    private val key: (Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
