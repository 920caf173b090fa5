/*
 * Maps a list index to a key computed from both that index and its item.
 */
package com.dralerix.yuno.feature.library

class ItemIndexedKeyLookup(
    val key: (Int, Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
