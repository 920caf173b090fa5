/*
 * Turns an index into a key by passing the index and its line to key.
 */
package com.dralerix.yuno.feature.player

import com.dralerix.yuno.core.model.LyricLine

class IndexedItemKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
