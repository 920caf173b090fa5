package com.dralerix.yuno.feature.player

import com.dralerix.yuno.core.model.LyricLine

class IndexedItemContentType(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    // No content type; the item is still read so the index is bounds-checked.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
