/*
 * Converts a per-artist content type lambda into an index-based lookup over the captured list; the
 * index must lie within items.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Artist

class ResultArtistContentType(
    private val contentType: (Artist) -> Any?,
    private val items: List<Artist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
