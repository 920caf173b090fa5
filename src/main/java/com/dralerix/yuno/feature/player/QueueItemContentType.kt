/*
 * Gives every queue entry the same null content type, after indexing items.
 */
package com.dralerix.yuno.feature.player

import com.dralerix.yuno.core.model.Track

class QueueItemContentType(private val items: List<Track>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
