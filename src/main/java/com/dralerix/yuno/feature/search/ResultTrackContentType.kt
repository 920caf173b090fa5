/*
 * Index-based content type lookup over a captured track list, passing each track found to the
 * given lambda.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Track

class ResultTrackContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
