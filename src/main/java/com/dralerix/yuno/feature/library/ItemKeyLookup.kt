/*
 * Maps a list index to the key computed from the item at that position.
 */
package com.dralerix.yuno.feature.library

class ItemKeyLookup(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
