/*
 * Yields a null content type for each index, while an out-of-range index still throws.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Track

internal class SongsNullContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index].let { null }
}
