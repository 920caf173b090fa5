/*
 * Converts a per-artist key lambda into an index-based key lookup over the captured artist list.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Artist

class ResultArtistKey(
    private val key: (Artist) -> Any,
    private val items: List<Artist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
